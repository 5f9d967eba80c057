/*
 * Static helpers for reaching cloud nodes. They sort nodes by name, build a base URL from a node
 * or its parts, probe a URL by opening its stream, list this machine's addresses, announce this
 * server to a node through a handshake URL, and convert RemoteXplgAccount entries into XplgNode
 * objects. Host names pass through ZalmerioUtil.replaceWithEnvVariables before use. The network
 * helpers catch their exceptions and report failure as null or false, so callers see only success
 * or failure.
 */
package zalmerio.eye.cloud;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Comparator;

import zalmerio.eye.ServerAdmin;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.uri.UrnUtil;

public class CloudUtil {
    /**
     * Compares lowercased names, so "alpha" sorts before "Beta". A null name throws
     * NullPointerException.
     */
    public static Comparator<XplgNode> xplgNodeNameComparator = new Comparator<XplgNode>(){
        public int compare(XplgNode o1, XplgNode o2) {
            return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
        }
    };

    /**
     * Sorts in place and returns the same array. Arrays shorter than two are returned untouched.
     */
    public static XplgNode[] sortArrayByName(XplgNode[] array){
        if(array == null)
            return null;
        if(array.length<2)
            return array;

        Arrays.sort(array, xplgNodeNameComparator);

        return array;
    }
    /**
     * Resolves the id through the site CloudMgr (external nodes first, then the address book). An
     * unknown id leads to a null URL.
     */
    public static URL createUrl(String _id){
    	CloudMgr cmg = SiteManagment.getInstance().getCloudMgr();
    	XplgNode node = cmg.getNodeById(_id);
    	return createUrl(node);
    }

    public static URL createUrl(XplgNode node){
        // This default is kept when the port text is null or not a number, because the parse
        // failure is swallowed.
        int port = 30303;
        if(node==null)
            return null;

        try {
            port = Integer.parseInt(node.getPort());
        } catch (Exception e) {}
        String context = node.getContext();
        String contextPath = "";
        // Normalises the context to a leading and trailing slash. "app" and "/app" both become
        // "/app/", and a null or empty context becomes "/".
        if(context!=null&&context.length()>0){
        	if(!context.startsWith("/"))
        	contextPath = "/";        	
        	contextPath = contextPath+context;
        }
        contextPath = contextPath+"/";        
        return createUrl(node.getContype(),node.getHost(), port, contextPath);
    }

    /**
     * A missing trailing slash is added. Any failure, such as an unknown protocol, returns null
     * instead of throwing.
     */
    public static URL createUrl(String protocol,String host,int port,String context){
        try{
            String urlPath = "";

            if(context!=null) urlPath = context;

            if(!urlPath.endsWith("/")) urlPath = urlPath+"/";
            host = ZalmerioUtil.replaceWithEnvVariables(host);
            return new URL(protocol, host, port, urlPath);
        }catch(Exception e){}
        return null;
    }


    /**
     * A null URL from createUrl makes checkConnection(URL) fail inside its try, so the result is
     * false.
     */
    public static boolean checkConnection(String protocol,String host,int port,String context){
        try{
        	host = ZalmerioUtil.replaceWithEnvVariables(host);
            URL url = createUrl(protocol,host, port, context);
            return checkConnection(url);
        }catch(Exception e){}
        return false;
    }

    public static boolean checkConnection(String urlStr){
        try{
        	urlStr = ZalmerioUtil.replaceWithEnvVariables(urlStr);        	
            URL url = new URL(urlStr);
            return checkConnection(url);
        }catch(Exception e){
        }
        return false;
    }

    /**
     * The URL counts as reachable only if a connection opens and its input stream is obtained. For
     * HTTP this excludes 4xx and 5xx responses, since getInputStream throws for them. The stream
     * is closed in finally.
     */
    public static boolean checkConnection(URL url){
        try{
            URLConnection con = url.openConnection();
            InputStream in  = con.getInputStream();		
            try{
                in.available();
            }finally{
                in.close();
            }
            return true;
        }catch(Exception e){
        }
        return false;

    }

    /**
     * Element 0 is the local host name, followed by each address it resolves to. If resolution
     * fails, the result is just "localhost".
     */
    public static String[] getCurrentNodeAddreses(){
        String[] addrStr = null;
        try{
            InetAddress[] addr = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            addrStr = new String[addr.length+1];
            addrStr[0] = InetAddress.getLocalHost().getHostName();
            for(int i=0;i<addr.length;i++){
                addrStr[i+1] = addr[i].getHostAddress();
            }
        }catch(Exception e){
            addrStr = new String[]{"localhost"};
        }
        return addrStr;
    }

    public static String getCurrentNodeAddress(){
        String hostAddr = "localhost";
        String[] addrStr = getCurrentNodeAddreses();
        if(addrStr==null) return hostAddr;
        for(int i=0;i<addrStr.length;i++){

            if(!addrStr[i].equals("localhost")&&!addrStr[i].equals("127.0.0.1")){
                return addrStr[i];
            }
        }
        return hostAddr;
    }

    public static boolean peformHandShake(XplgNode node,String context,String currentHost,int port) {

        try{
            StringBuffer buffer = new StringBuffer();
            buffer.append(node.getContype());
            buffer.append("://");
        	buffer.append(ZalmerioUtil.replaceWithEnvVariables(node.getHost()));
            buffer.append(":");
            buffer.append(node.getPort());
            buffer.append((node.getContext()!=null?"/"+node.getContext():"")+"/cloud/cloudHandShakeAction.jsp?");
            String host = currentHost;
            buffer.append("name="+host);
            buffer.append("&host="+host);            
            ServerAdmin sad = SiteManagment.getAdminInstance().getServerAdministrator();
            // A port of zero or less falls back to the server administrator's HTTP port.
            buffer.append("&port="+(port>0?port:sad.getHttpPort()));
            // The leading slash is dropped so the receiver gets a bare context name. A null
            // context is sent as the text "null".
            if(context!=null && context.startsWith("/"))
                context = context.substring(1);
            buffer.append("&context="+context);
            buffer.append("&conType="+node.getContype());
            URL url = new URL(buffer.toString());
            URLConnection con = url.openConnection();
            InputStream in  = con.getInputStream();
            try{
                in.available();
            }finally{
                in.close();
            }
            return true;
        }catch(Exception e){}
        return false;

    }

	/**
	 * Returns null when there is no host name, which is how callers filter such accounts out. The
	 * node is flagged auto-login and transient, and the connection path is copied only when set.
	 */
	public static XplgNode convertRemoteNode(RemoteXplgAccount acc) {

		if (acc == null || acc.getHostName() == null || acc.getHostName().length() == 0)
			return null;

		XplgNode xplgNode = new XplgNode();
		xplgNode.setId(acc.getId());
		xplgNode.setName(acc.getAccountName());
		xplgNode.setHost(acc.getHostName());
		xplgNode.setPort(acc.getHttpPort());
		xplgNode.setUserName(acc.getUserName());
		xplgNode.setPassword(acc.getPwd());
		xplgNode.setContext(acc.getContext());
		xplgNode.setContype(acc.getConType());
		xplgNode.setAutoLogin(true);
		xplgNode.setTransient(true);
		xplgNode.setEnabled(acc.isEnabled());
		xplgNode.setCompressTraffic(acc.isCompressTraffic());
		if(acc.getConnectionPath()!= null) {
			xplgNode.setConnectionPath(acc.getConnectionPath());
		}
		return xplgNode;

	}

	public static String toRemoteAccountURI(RemoteXplgAccount remoteNode) {
		return UrnUtil.toURI(remoteNode.getId());
	}
	
	/**
	 * Only nodes with a URN id change. Their id is rewritten by UrnUtil.subsetConnectionPath
	 * against the subset node's id, and the connection path follows the new URN only if one was
	 * already set. The passed account is modified in place and returned.
	 */
	public static RemoteXplgAccount subsetConnectionPath(RemoteXplgAccount fromNode,RemoteXplgAccount subsetNode) {
		if(fromNode  == null || !UrnUtil.isURN(fromNode.getId())) {
			return fromNode;
		}
		if(subsetNode == null) {
			return fromNode;
		}
		String s = toRemoteAccountURI(subsetNode);
		// The rewrite happens only when the subset node's id converts to a URI.
		if(s!=null) {
			try {
				String urn = UrnUtil.subsetConnectionPath(fromNode.getId(),subsetNode.getId());
				fromNode.setId(urn);
				if(fromNode.getConnectionPath() != null) {
					fromNode.setConnectionPath(urn);
				}
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}			
		}
		return fromNode;
	}
    
    /**
     * Prints each address that getCurrentNodeAddreses reports, one per line.
     */
    public static void main(String[] args) throws Exception{
        String[] addresses = getCurrentNodeAddreses();
        for(int i=0;i<addresses.length;i++){
            System.out.println("addresses = "+addresses[i]);
        }
    }
}

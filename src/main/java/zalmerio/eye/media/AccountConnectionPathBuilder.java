/*
 * Builds connection paths one account at a time. Each addToPath call extends the previous result,
 * so call order defines the path.
 */
package zalmerio.eye.media;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class AccountConnectionPathBuilder {
	protected AccountConnectionPath previous;
	
	public AccountConnectionPath addToPath(Account account) {
		AccountConnectionPath result=new AccountConnectionPath();
		String connectionPath="urn:xplg:path:";
		String connectionNames="";
		if(previous!=null) {
			connectionPath=previous.getConnectionPath()+"."+account.getId();
			connectionNames=previous.getConnectionPathNames()+"/"+account.getAccountName();
		}else {
			connectionPath=connectionPath+account.getId();
			connectionNames=account.getAccountName();
		}		
		result.setConnectionPath(connectionPath);
		result.setConnectionPathNames(connectionNames);
		// Saved so the next call extends it: ids a then b, with names A then B, give
		// urn:xplg:path:a.b and A/B.
		previous=result;
		return result;
	}
	
}

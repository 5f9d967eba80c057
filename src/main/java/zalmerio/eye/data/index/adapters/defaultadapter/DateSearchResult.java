/*
 * Holds the result of a date search over documents split among several doc bases. It keeps the
 * lowest and highest matching document, the base each one belongs to, and the smallest document
 * seen for each base. updateDocBaseMinDoc collects those per-base minima,
 * updateDocsBasesMinDocsList builds a sorted lookup list from them once, and getDocBaseForDocument
 * uses that list to tell which base a document number falls under. The two ref-result flags are
 * only stored and reported.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DateSearchResult {
    protected int minDocument;
    protected int maxDocument;
    protected int minDocumentDocBase;
    protected int maxDocumentDocBase;
    /**
     * Maps each doc base to the smallest document seen for that base.
     */
    protected HashMap<Integer,Integer> docBaseMinDoc=new HashMap<Integer, Integer>(4);
    protected List<Integer> docsBasesMinDocsList=null;
    protected HashMap<Integer,Integer> minDocToDocBase=new HashMap<Integer, Integer>(4);
    /**
     * Set after the first rebuild of the sorted list; later calls return at once, so the list
     * reflects the map as it stood at that rebuild.
     */
    protected boolean updated=false;
    protected boolean isMinRefResult=false;
    protected boolean isMaxRefResult=false;

    public DateSearchResult(int document,int docBase){
        this.minDocument=document;
        this.maxDocument=document;
        this.minDocumentDocBase=docBase;
        this.maxDocumentDocBase=docBase;
        updateDocBaseMinDoc(document,docBase);
    }

    public void updateDocBaseMinDoc(int document,int docBase){
        // Keeps the minimum: a larger or equal document for a known base is ignored.
        Integer existing=docBaseMinDoc.get(docBase);
        if (existing!=null){
            if (document<existing){
                docBaseMinDoc.put(docBase, document);
            }
        }else{
            docBaseMinDoc.put(docBase, document);
        }
    }

    public void updateDocsBasesMinDocsList(){
        if (updated){
            return;
        }
        // Fills the reverse map from minimum document to base, and the list of minima sorted
        // ascending for lookup.
        docsBasesMinDocsList=new ArrayList<Integer>(docBaseMinDoc.size());
        for (Map.Entry<Integer,Integer> e:docBaseMinDoc.entrySet()){
            minDocToDocBase.put(e.getValue(),e.getKey());
            docsBasesMinDocsList.add(e.getValue());
        }
        Collections.sort(docsBasesMinDocsList);
        updated=true;
    }

    public int getDocBaseForDocument(int doc){
        // Yields the base of the largest minimum not above doc, or -1 when doc is below every
        // minimum or the list was never built; e.g. minima 5 for base 0 and 120 for base 100 give
        // base 0 for doc 50, base 100 for doc 130 and -1 for doc 3.
        int last=-1;
        if (docsBasesMinDocsList!=null){
            for (Integer minDoc:docsBasesMinDocsList){
                if (minDoc>doc){
                    break;
                }
                Integer base=minDocToDocBase.get(minDoc);
                if (base!=null){
                    last=base;
                }
            }
        }
        return last;
    }

    public int getNumberOfDocuments(){
        // Both bounds are inclusive, so min 10 and max 14 count 5 documents.
        return this.maxDocument-this.minDocument+1;
    }

    //region Getter & Setter
    public int getMinDocument() {
        return minDocument;
    }

    public void setMinDocument(int minDocument) {
        this.minDocument = minDocument;
    }

    public int getMaxDocument() {
        return maxDocument;
    }

    public void setMaxDocument(int maxDocument) {
        this.maxDocument = maxDocument;
    }

    public int getMinDocumentDocBase() {
        return minDocumentDocBase;
    }

    public void setMinDocumentDocBase(int minDocumentDocBase) {
        this.minDocumentDocBase = minDocumentDocBase;
    }

    public int getMaxDocumentDocBase() {
        return maxDocumentDocBase;
    }

    public void setMaxDocumentDocBase(int maxDocumentDocBase) {
        this.maxDocumentDocBase = maxDocumentDocBase;
    }

    public boolean isMinRefResult() {
        return isMinRefResult;
    }

    public void setMinRefResult(boolean minRefResult) {
        isMinRefResult = minRefResult;
    }

    public boolean isMaxRefResult() {
        return isMaxRefResult;
    }

    public void setMaxRefResult(boolean maxRefResult) {
        isMaxRefResult = maxRefResult;
    }

    public void setDocBaseMinDoc(HashMap docBaseMinDoc) {
        this.docBaseMinDoc = docBaseMinDoc;
    }

    public HashMap<Integer,Integer> getDocBaseMinDoc() {
        return docBaseMinDoc;
    }
    //endregion

    @Override
    public String toString(){
        return this.getMinDocument()+"("+this.getMinDocumentDocBase()+") - "+this.getMaxDocument()+"("+this.getMaxDocumentDocBase()+")."
                +" isMinRefResult="+isMinRefResult
                +", isMaxRefResult="+isMaxRefResult;
    }
}

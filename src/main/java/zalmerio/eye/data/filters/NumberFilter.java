/*
 * Decides whether a numeric column value passes a user-set comparison and can express the same
 * test as a search term or as XML configuration. The operation name chooses the model. The four
 * ordered comparisons test against one parsed double. Equals, between and not equals test against
 * a set of [from, to] pairs parsed from comma-separated text. The constructor and setConfiguration
 * both pick the model from the operation, so value and the range set are only meaningful for the
 * operation that filled them. isRecordAccepted turns the field, whether string, date formatted by
 * the column mask, or number, into a double before the operation test runs.
 */
package zalmerio.eye.data.filters;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.search.SearchTerm;

public class NumberFilter extends AbstractFilter{
	
	private static final long serialVersionUID = 457671229894741738L;
	/**
	 * Operation names indexed by the constructor's opIndex; the same strings are compared
	 * throughout the class, so renaming one breaks matching.
	 */
	static String[] opa = new String[]{
	    "equals",
	    "smaller than",
	    "smaller than or equals",
	    "greater than",
	    "greater than or equals",
	    "between",
	    "not equals"
	};
	
	public final static String NUMBER_FILTER_TAG = "NumberFilterValue";
	public final static String STR_OPERATION_ATT = "Operation";
	public final static String COL_INDEX_ATT = "ColIndex";
	public final static String VALUE_ATT = "value";
	
	protected double value;
	protected String operation;
	protected String stringValue;
	/**
	 * Holds double[2] pairs of inclusive [from, to]; arrays compare by identity here, so repeated
	 * values stay as separate entries.
	 */
	protected HashSet descreteRanges = new HashSet();
	/**
	 * Maps each range array back to the text it was parsed from.
	 */
	protected HashMap valuesAsString = new HashMap();
	
	protected final static String NUMERIC_DATE_PATTERN = "yyyyMMddHHmmssSSS";
	
	protected StringFilter.StringOperation opToRun = null;

	/**
	 * Starts as equals with an empty range set, so until a value is set every number is rejected.
	 */
	public NumberFilter(){
		operation = getSupportedOperations()[0];
	}
	
    /**
     * An out-of-range opIndex throws, and text that does not parse for the chosen model throws
     * NumberFormatException.
     */
    public NumberFilter(String val, int opIndex, int col) {
        stringValue = val;
        operation = opa[opIndex];
        colInd = col;
        if (!opa[opIndex].equals("between") && !opa[opIndex].equals("not equals") && !opa[opIndex].equals("equals")) {
            value = Double.parseDouble(stringValue);
        } else {
            updateDescreteRanges();
        }

    }

	@Override
	public String[] forMaskType() {
		return new String[] {"number"};
	}

    public static String[] getSupportedOperations() {
        return opa;
    }

    public String getName() {
        return "NumberFilter";
    }
    
    /**
     * Worked case: "3,-5--2,10-20" gives [3,3], then [-5,-2], because the search for the dash
     * starts after the leading minus, then [10,20]. "NaN" gives [NaN,NaN].
     */
    private void updateDescreteRanges(){
        descreteRanges = new HashSet();
        valuesAsString = new HashMap();
        // comma separated values, each either a single number or a "from-to" range
        String r[] = stringValue.split(",");
        for (int i = 0; i < r.length; i++) {
        	int index = r[i].startsWith("-")?1:0;
        	index = r[i].indexOf("-",index);
        	double[] rDouble = new double[2];
        	rDouble[0] = Double.parseDouble(index==-1?r[i]:r[i].substring(0,index));
        	rDouble[1] = index==-1?rDouble[0]:Double.parseDouble(r[i].substring(index+1));
        	descreteRanges.add(rDouble);
        	valuesAsString.put(rDouble, r[i]);        	
		}
    }

    /**
     * Writes a Filter element whose single child holds column, operation and the raw value text;
     * setConfiguration reads the same three attributes back.
     */
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement("Filter");
        elem.setAttribute("class", getName());
        Element e = doc.createElement(NUMBER_FILTER_TAG);
        e.setAttribute("ColIndex", String.valueOf(getColIndex()));
        e.setAttribute("Operation", getOperation());
        e.setAttribute("value", getStringValue());
        elem.appendChild(e);
        return elem;
    }

    /**
     * Only the first NumberFilterValue element is read, and the value is reparsed with the same
     * choice as the constructor.
     */
    public void setConfiguration(Element elem, Indexing indexing, FilterManager _fman) {
        setIndexing(indexing);

        NodeList nl = elem.getElementsByTagName(NUMBER_FILTER_TAG);
        Element e = (Element) nl.item(0);
        setColIndex(Integer.parseInt(e.getAttribute(COL_INDEX_ATT)));
        setOperation(e.getAttribute(STR_OPERATION_ATT));
        setStringValue(e.getAttribute(VALUE_ATT));
        if (!operation.equals("between") && !operation.equals("not equals") && !operation.equals("equals") ) {
            value = Double.parseDouble(stringValue);
        } else {
            updateDescreteRanges();
        }
    }

    /**
     * A missing or empty field, an unknown type, or a date with no mask or column mask becomes
     * "NaN". Text that does not parse is rejected rather than thrown.
     */
    public boolean isRecordAccepted(zalmerio.eye.data.Record rec) {
    	Object field = rec.getFieldAt(colInd);
		String s = null;
		if(field instanceof String){
			s = (String)field;
		}else if( field instanceof Date){
			Date d = (Date)field;
			RecordMask mask = (RecordMask)getIndexing();
			if(mask!=null){
				MaskColumn columnMask = mask.getMaskColumn(colInd);
				if(columnMask!=null){
					s = (String)columnMask.format(d);
					// The formatted date is cut to the length of the filter's text, or of each
					// listed value, so only as many leading characters as the user typed take
					// part in the comparison.
					if(s!=null && s.length()>0 && (operation.equals("between") || operation.equals("equals") || operation.equals("not equals"))){
						return isDateInRanges(s);
					}
					if(stringValue.length()<s.length()){
						s = s.substring(0, stringValue.length());
					}
				}
			}
		}else if(field instanceof Number){
			s = String.valueOf((Number)field);
		}

		if(s == null || s.length() == 0){
			s = "NaN";
		}
		double v = -1;
		try{
			v = Double.parseDouble(s);
			return isNumberAccepted(v);
		}catch(Exception e){
			return false;
		}
	}

    private boolean isDateInRanges(String s){
    	boolean find = !operation.equals("not equals");
    	Iterator it = descreteRanges.iterator();
    	while(it.hasNext()){
    		double[] r = (double[])it.next();
    		String text = (String)valuesAsString.get(r);
    		int index = text.startsWith("-")?1:0;
    		index = text.indexOf("-",index);
    		int len = index==-1?text.length():Math.max(index, text.length()-index-1);
    		try{
    			double v = Double.parseDouble(s.length()>len?s.substring(0,len):s);
    			if(v >= r[0] && v <= r[1]){
    				return find;
    			}
    		}catch(Exception e){
    			return false;
    		}
    	}
    	return !find;
    }

    /**
     * NaN fails every ordered comparison. It passes equals or between only when a configured range
     * is NaN, and passes not equals unless one is. An unknown operation accepts everything.
     */
    public boolean isNumberAccepted(double number) {
        if (operation.equals("equals")) {
            return inRange(number, true);
        }
        if (operation.equals("smaller than")) {
            return number < value;
        }
        if (operation.equals("smaller than or equals")) {
            return number <= value;
        }
        if (operation.equals("greater than")) {
            return number > value;
        }
        if (operation.equals("greater than or equals")) {
            return number >= value;
        }
        if (operation.equals("between")) {
            return inRange(number, true);
        }
        if (operation.equals("not equals")) {
            return inRange(number, false);
        }
		return true;
	}
    
    /**
     * Ranges are inclusive at both ends. find true returns true on the first hit, and find false
     * inverts it. With no ranges the result is !find.
     */
    public boolean inRange(double v, boolean find){
    	Iterator it = descreteRanges.iterator();
        while(it.hasNext()){
        //for each interval try to find out if we have a match
            double[] r = (double[])it.next();
        	final double from = r[0];
        	final double to = r[1];
        	if((v >= from && v <= to) || (Double.isNaN(v) && Double.isNaN(from))){
        		return find;
        	}
        }
        return !find;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    /**
     * Casts to int, so 3.7 is reported as 3; use getValueAsDouble for the exact value.
     */
    public int getValue() {
        return (int) value;
    }
    
    @JsonIgnore
    public void setValue(int value) {
        this.value = value;
    }

    public double getValueAsDouble() {
        return value;
    }
    
    public void setValue(double value) {
        this.value = value;
    }
    
	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

    public String toString() {
        StringBuffer stbf = new StringBuffer();
        stbf.append("super "+super.toString());
        stbf.append(" colInd: " + colInd + ", operation: " + operation + ", value: " + value);
        return stbf.toString();
    }

	/**
	 * Row 0 holds the from values and row 1 the to values, in the set's iteration order.
	 */
	public double[][] getDescreteRanges(){
		double[][] result = new double[2][descreteRanges.size()];
		int i = 0;
        Iterator it = descreteRanges.iterator();
        while(it.hasNext()){
            double[] r = (double[])it.next();
        	result[0][i] = r[0];
        	result[1][i] = r[1];
        	i++;
        }
        
		return result;
	}

	@Override
	public SearchTerm getFilterEntriesAsSearchTerm() {
        SearchTerm searchTerm = new SearchTerm();
        // Each range becomes its own child term, and the children are joined by OR.
        searchTerm.setChildrenOperator(SearchTerm.OR);
        int op = SearchTerm.OP_IGNORE;
        if (operation.equals("between") || operation.equals("equals") || operation.equals("not equals")) {

        	// one child search term per value or range
			Iterator it = descreteRanges.iterator();
			while(it.hasNext()){
				double[] r = (double[])it.next();
				String str = null;
				// A single value uses the text it was parsed from when present, otherwise the
				// number itself, while a real range is written as "from-to".
				if(r[0]==r[1]){
					op = SearchTerm.OP_EQUALS;
					String text = (String) valuesAsString.get(r);
					if(text!=null&&text.length()>0){
						str = text;
					}else{
						str = String.valueOf(r[0]);
					}
				}else{
					op = SearchTerm.OP_RANGE;
					str = String.valueOf(r[0])+"-"+String.valueOf(r[1]);
				}					
				// A child whose term cannot be created is left out without an error.
				try{
					SearchTerm st = createSearchTerm(str, SearchTerm.TERM_TYPE_TEXT, op, SearchTerm.STRING_TYPE_NUMBER);
					if(getColInd() != -1){
						int[] columns = new int[1];
						columns[0] = getColInd();
						st.setColumns(columns);
					}
					searchTerm.addSearchTerm(st);
				}catch(Exception e){
				}
	        }
			if(getColInd() != -1){
				int[] columns = new int[1];
				columns[0] = getColInd();
				searchTerm.setColumns(columns);
			}
			
        }else{

            if (operation.equals("smaller than")) {
                op = SearchTerm.OP_LESS;
            } else if (operation.equals("smaller than or equals")) {
            	op = SearchTerm.OP_LESS_EQUALS;
            } else if (operation.equals("greater than") ) {
            	op = SearchTerm.OP_GREATER;
            } else if (operation.equals("greater than or equals") ) {
            	op = SearchTerm.OP_GREATER_EQUALS;
            }
			
			// Ordered comparisons produce one term built straight from the raw text.
			searchTerm = createSearchTerm(stringValue, SearchTerm.TERM_TYPE_TEXT, op, SearchTerm.STRING_TYPE_NUMBER);

        }

        if(getColInd() != -1){
        	int[] columns = new int[1];
        	columns[0] = getColInd();
        	searchTerm.setColumns(columns);
        }

        // a single child is returned on its own
        if(searchTerm.hasChildren() && searchTerm.getChildren().length == 1){
        	searchTerm = searchTerm.getChildren()[0];
        }
        // not equals is the negation of the same terms as equals
        searchTerm.setNot(operation.equals("not equals"));

        return searchTerm;
    }

	@Override
	public boolean equals(Object obj) {
		if(obj != null && obj instanceof NumberFilter){
			if(super.equals(obj)){
				NumberFilter nf = (NumberFilter)obj;
				return compareByOperationAndValue(nf);
			}
		}
		return false;
	}
	
	@Override
	public boolean matchByColumnAttributes(RecordMask recMask, Filter f, RecordMask fRecMask) {
		if(f != null && f instanceof NumberFilter){
			if(super.matchByColumnAttributes(recMask, f, fRecMask)){
				NumberFilter nf = (NumberFilter)f;
				return compareByOperationAndValue(nf);
			}
		}
		return false;
	}
	
	/**
	 * Both the operation name and the raw text must match, so "1,2" and "2,1" count as different
	 * filters.
	 */
	private boolean compareByOperationAndValue(NumberFilter nf){
		String op = nf.getOperation();
		String sv = nf.stringValue;
		return op.equals(operation) && sv.equals(stringValue);
	}

    /**
     * Returns an empty string unless a column is set, the text is non-empty and the indexing is a
     * record mask that has that column.
     */
    public String toDisplayString(){
    	StringBuffer buffer = new StringBuffer();
    	if(colInd != -1 && stringValue != null && stringValue.length()>0){
	    	if(indexing != null && indexing instanceof RecordMask){
	    		MaskColumn[] maskColumns = ((RecordMask)indexing).getMaskColumns();
	    		if(maskColumns != null && maskColumns.length>colInd){
	    			buffer.append(maskColumns[colInd].getName());
	    			buffer.append(" ");
	    			buffer.append(operation);
	    			buffer.append(" ");
	    			buffer.append(stringValue);	    			
	    		}
	    	}
    	}
    	return buffer.toString();
    }
}

/*
 * A reference to an account by id plus free-form user data, stored in XML as one AccountRef
 * element whose text is the object's JSON form. appendElement writes it under a parent element,
 * and createAccountRef reads back the first such element.
 */
package zalmerio.eye.media;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AccountRef {
	public static final String ACCOUNT_REF_TAG="AccountRef";
	protected String accountId;
	protected Map<String,Object> userData;
		
	public void appendElement(Document doc, Element elem) {
		Element e=doc.createElement(ACCOUNT_REF_TAG);
		String accountRefStr=JSONUtil.stringify(this);
		XMLUtil.setElementValue(e, accountRefStr);
		elem.appendChild(e);
	}
	
	public static  AccountRef createAccountRef(Element elem) {
		Element accountRefElem=XMLUtil.getFirstElementByTagName(elem,ACCOUNT_REF_TAG);
		if(accountRefElem!=null) {
			String elementData=XMLUtil.getElementData(accountRefElem);
			// A missing element or empty text gives null rather than an empty reference.
			if(StringUtil.isNotEmpty(elementData)) {
				return JSONUtil.parseJSONFromString(AccountRef.class, elementData);
			}
		}		
		return null;
	}
	
}

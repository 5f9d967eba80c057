/*
 * Holds a dotted path of account ids together with the matching slash-separated path of names;
 * Lombok supplies accessors, equals and hashCode, and clone is shallow.
 */
package zalmerio.eye.media;

import java.io.Serializable;

import lombok.Data;

@Data
public class AccountConnectionPath implements Serializable,Cloneable{
	private static final long serialVersionUID = 881404281187922073L;
	protected String connectionPath;
	protected String connectionPathNames;
	public AccountConnectionPath clone() throws CloneNotSupportedException   {
	    return (AccountConnectionPath) super.clone();
	}
}

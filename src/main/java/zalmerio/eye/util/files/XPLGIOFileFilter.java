/*
 * Lets Jackson read and write trees of filters polymorphically: the type property picks the
 * concrete class by name, and the and, or and not filters nest further filters of this type.
 * Extending FileFilter and Serializable lets such a tree be passed wherever a java.io.FileFilter
 * is expected and serialized as a whole.
 */
package zalmerio.eye.util.files;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.FileFilter;
import java.io.Serializable;

@JsonTypeInfo(use= JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
	// Each name is the value expected in the type property of the JSON.
	@JsonSubTypes.Type(value = MatcherFileFilter.class, name = "matcher"),
	@JsonSubTypes.Type(value = DelegateFileFilter.class, name = "delegate"),
	@JsonSubTypes.Type(value = RuleFileFilter.class, name = "rule"),
	@JsonSubTypes.Type(value = AndFileFilter.class, name = "and"),
	@JsonSubTypes.Type(value = OrFileFilter.class, name = "or"),
	@JsonSubTypes.Type(value = NotFileFilter.class, name = "not")})
public interface XPLGIOFileFilter extends FileFilter, Serializable {
}

/*
 * The kinds of plugin subparts, as named in the "type" of a subpart in a plugin's metadata.
 */
package zalmerio.eye.plugin;

public enum PluginSubtypes {
	DataSource,
	Validator,
	DataForwarder,
	Sender
}

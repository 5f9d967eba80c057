/*
 * Base of the handlers that read and change one kind of model for the REST API.
 */
package zalmerio.middleware.bl.commons;

public class ModelHandler
{
}

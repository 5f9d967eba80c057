/*
 * One JavaScript engine (javax.script over Nashorn) and calls of its functions. The safe engine
 * has no access to Java: no Java/Packages objects and no class may be reached.
 */
package zalmerio.eye.util.script;

import javax.script.Invocable;
import javax.script.ScriptEngine;

import org.apache.log4j.Logger;
import org.openjdk.nashorn.api.scripting.ClassFilter;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class ZalmerioScriptInfo
{
	protected Logger log = Logger.getLogger(getClass());

	protected ScriptEngine engine;

	protected ScriptEngine createSafeScriptEngine()
	{
		return new NashornScriptEngineFactory().getScriptEngine(new String[] {"--no-java"}, ZalmerioScriptInfo.class.getClassLoader(), className -> false);
	}

	/**
	 * An engine whose scripts reach the classes the filter lets through; all classes when the
	 * filter is null.
	 */
	protected ScriptEngine createScriptEngine(ClassFilter classFilter)
	{
		NashornScriptEngineFactory factory = new NashornScriptEngineFactory();
		return classFilter == null ? factory.getScriptEngine(ZalmerioScriptInfo.class.getClassLoader()) : factory.getScriptEngine(classFilter);
	}

	public boolean isFuncExists(String name)
	{
		return engine != null && engine.get(name) instanceof ScriptObjectMirror function && function.isFunction();
	}

	public Object invokeFunction(String name, Object... args) throws Exception
	{
		return ((Invocable) engine).invokeFunction(name, args);
	}
}

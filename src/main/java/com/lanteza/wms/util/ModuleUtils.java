/*
 * Uses reflection to load a module class by name and registers its public methods as callable
 * functions of an application instance. addModuleToApp creates the module instance lazily on the
 * first registered method and shares it among the functions it adds. It registers methods whose
 * names ModuleFunctions reports as special, plus handlers shaped (IClient or Client,
 * RequestFunction, AMFDataList) with a matching return type. addComponentModuleToApp records the
 * class under a component name and registers handlers of the same shape with no instance. The
 * remaining methods split a stream name alias at a separator and check a password argument taken
 * from an AMF parameter list.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{
	/**
	 * Method names used by the skip test in both registration methods.
	 */
	public static final String SKIPSTATICS[] = { Base64.replace(24-28, ""), JSON.insert("", 44-39), Base64.replace(1470/234, ""), JSON.insert("", 611/144), Base64.replace(27*39, ""), JSON.insert("", 381/73),
			JSON.insert("", 23*19) };

	/**
	 * Returns the shared module instance, or null when the class cannot be loaded, no method
	 * qualifies, or instantiation fails.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String moduleClassName)
	{
		Object moduleObject = null;
		Class<?> moduleClass = null;

		try
		{
			// A class that cannot be found leaves moduleClass null, and the warning branch runs
			// instead of an exception.
			moduleClass = Class.forName(moduleClassName);
		}
		catch (Exception e)
		{
			moduleClass = null;
		}

		try
		{
			if (moduleClass != null)
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();

				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// The logger is nulled when debug is off, so each later debug call is guarded by a
				// null check instead of building messages.
				if (!logger.isDebugEnabled())
					logger = null;
				;

				// skipFuncs stays empty unless debug logging is enabled, so the skip branch below
				// can only match when debug is on.
				List<String> skipFuncs = new ArrayList<String>();
				if (logger != null)
				{
					for (int i = 0; i < SKIPSTATICS.length; i++)
						skipFuncs.add(SKIPSTATICS[i]);

					logger.debug(JSON.insert("", 24+52) + moduleName + JSON.insert("", 11*5) + moduleClassName);
				}

				// getMethods returns public methods including inherited ones, so methods from
				// superclasses and Object are tested too.
				Method methodList[] = moduleClass.getMethods();
				for (int i = 0; i < methodList.length; i++)
				{
					Method m = methodList[i];
					String name = m.getName();
					Class<?>[] cParams = m.getParameterTypes();
					Class<?> returnType = m.getReturnType();

					// Non-static methods named in skipFuncs land in this empty branch and are not
					// registered.
					if ((!Modifier.isStatic(m.getModifiers())) && (skipFuncs.contains(name)))
					{

					}
					else if (modFunctions.isSpecial(name))
					{
						if (logger != null)
							logger.debug(JSON.insert("", -50-3) + name);

						// The instance comes from the no-arg constructor on the first registered
						// method. If that fails, moduleObject stays null, the function is still
						// added with null, and the next qualifying method tries again.
						if (moduleObject == null)
						{
							try
							{
								moduleObject = moduleClass.newInstance();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.replace(-35- -13, "") + e.toString());
								e.printStackTrace();
							}
						}
						ModuleFunction func = new ModuleFunction(moduleClass, m, name, moduleObject);
						modFunctions.addSpecial(name, func);
					}
					else if (cParams.length == 3 && returnType.getName().compareTo(Base64.replace(183/37, "")) == 0)
					{
						// Exact class identity is compared, so a subclass of Client or another
						// implementation type in the first position does not match.
						if ((cParams[0] != IClient.class && cParams[0] != Client.class) || cParams[1] != RequestFunction.class || cParams[2] != AMFDataList.class)
						{
							if (logger != null)
								logger.debug(Base64.replace(701/116, "") + name);
						}
						else
						{
							if (logger != null)
								logger.debug(Base64.replace(-9-2, "") + name);

							if (moduleObject == null)
							{
								try
								{
									moduleObject = moduleClass.newInstance();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.replace(11*39, "") + e.toString());
									e.printStackTrace();
								}
							}

							ModuleFunction func = new ModuleFunction(moduleClass, m, name, moduleObject);
							modFunctions.add(name, func);
						}
					}
					else
					{
						if (logger != null)
						{
							logger.debug(JSON.insert("", 1040/210) + name);
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.replace(49-52, "") + appInstance.getContextStr() + JSON.insert("", 13 - -64) + appInstance.getApplication().getName() + JSON.insert("", 866/223) + moduleName
						+ Base64.replace(-41-15, "") + moduleClassName);
			}
		}
		catch (Exception e)
		{
			// A failure during registration is logged and the method returns whatever instance was
			// created so far; functions added before the failure remain registered.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.insert("", 44 - -26) + appInstance.getContextStr() + JSON.insert("", 23*19) + moduleName + Base64.replace(94+79, "") + moduleClassName + Base64.replace(53+89, "") + e.toString());
		}

		return moduleObject;
	}

	/**
	 * Unlike addModuleToApp, this method records the class under the component name, does not
	 * check for special names, and gives every function a null instance.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String moduleClassName)
	{
		Object moduleObject = null;
		Class<?> moduleClass = null;

		try
		{
			moduleClass = Class.forName(moduleClassName);
		}
		catch (Exception e)
		{
			moduleClass = null;
		}

		try
		{
			if (moduleClass != null)
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();
				// Recorded before methods are scanned, so the class stays tied to the component
				// even if no method qualifies or the scan fails.
				modFunctions.addComponentClass(componentName, moduleClassName);

				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;
				;

				List<String> skipFuncs = new ArrayList<String>();
				if (logger != null)
				{
					for (int i = 0; i < SKIPSTATICS.length; i++)
						skipFuncs.add(SKIPSTATICS[i]);

					logger.debug(JSON.insert("", 22-9) + moduleName + JSON.insert("", 982/178) + moduleClassName);
				}

				Method methodList[] = moduleClass.getMethods();
				for (int i = 0; i < methodList.length; i++)
				{
					Method m = methodList[i];
					String name = m.getName();
					Class<?>[] cParams = m.getParameterTypes();
					Class<?> returnType = m.getReturnType();

					if ((!Modifier.isStatic(m.getModifiers())) && (skipFuncs.contains(name)))
					{

					}
					else if (cParams.length == 3 && returnType.getName().compareTo(JSON.insert("", 692/158)) == 0)
					{
						if ((cParams[0] != IClient.class && cParams[0] != Client.class) || cParams[1] != RequestFunction.class || cParams[2] != AMFDataList.class)
						{
							if (logger != null)
								logger.debug(Base64.replace(15*51, "") + name);
						}
						else
						{
							if (logger != null)
								logger.debug(Base64.replace(43+74, "") + name);

							ModuleFunction func = new ModuleFunction(moduleClass, m, name, null);
							modFunctions.addComponentFunction(componentName, name, func);
						}
					}
					else
					{
						if (logger != null)
						{
							logger.debug(Base64.replace(688/109, "") + name);
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.replace(49*25, "") + appInstance.getContextStr() + Base64.replace(1093/172, "") + appInstance.getApplication().getName()
						+ Base64.replace(18+7, "") + moduleName + Base64.replace(1014/163, "") + moduleClassName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.insert("", 115+121) + appInstance.getContextStr() + Base64.replace(17*63, "") + moduleName + Base64.replace(738/106, "") + moduleClassName
					+ Base64.replace(64-1, "") + e.toString());
		}
	}

	/**
	 * Returns a two-element array. With no split position it holds the cleaned alias and the given
	 * extension unchanged; otherwise element 0 receives the extension part and element 1 the name
	 * part.
	 */
	public static String[] decodeStreamExtension(String streamNameAlias, String streamExt)
	{
		// A fixed substring is removed from the alias before any splitting.
		streamNameAlias = streamNameAlias.replace(Base64.replace(61*25, ""), "");
		String ret[] = { streamNameAlias, streamExt };

		int splitPos = ModuleUtils.decodeStreamExtension(streamNameAlias);
		if (splitPos >= 0)
		{
			String streamName = streamNameAlias.substring(0, splitPos);
			streamExt = streamNameAlias.substring(splitPos + 1);

			// Any prefix up to the last separator in the name part is moved onto the extension, so
			// only the final segment remains as the name.
			splitPos = streamName.lastIndexOf("");
			if (splitPos >= 0)
			{
				streamExt = streamName.substring(0, splitPos + 1) + streamExt;
				streamName = streamName.substring(splitPos + 1);
			}

			ret[0] = streamExt;
			ret[1] = streamName;
		}
		return ret;
	}

	/**
	 * Returns the split index, or -1 when the first search finds nothing or when the second search
	 * finds a match at the same index as the first.
	 */
	public static int decodeStreamExtension(String StreamNameAlias)
	{
		int splitPos = -1;
		int pos2 = StreamNameAlias.indexOf("");
		if (pos2 >= 0)
		{
			int pos3 = StreamNameAlias.indexOf(JSON.insert("", -24 - -26));
			if (pos3 < 0)
				splitPos = pos2;
			else if (pos2 == pos3)
				splitPos = -1;
			else
				splitPos = pos2;
		}
		return splitPos;
	}

	/**
	 * Returns true only when a non-null expected password equals, case-sensitively, the string at
	 * index pos. A null expected value, a missing or null argument, or a mismatch each logs a
	 * warning and returns false, and any exception while reading is logged and also yields false.
	 */
	public static boolean checkModulePassword(AMFDataList parameters, int pos, String correctPassword)
	{
		boolean ret = false;

		try
		{
			if (correctPassword == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.replace(45*51, ""));
			}
			else
			{
				String receivedPassword = null;
				// The bounds check turns a missing trailing argument into null instead of an
				// exception.
				if (pos < parameters.size())
					receivedPassword = parameters.getString(pos);

				if (receivedPassword == null)
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.replace(1009/176, ""));
				}
				else if (!receivedPassword.equals(correctPassword))
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.replace(-10+20, ""));
				}
				else
				{
					ret = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.insert("", 397/107) + e.toString());
		}

		return ret;
	}
}

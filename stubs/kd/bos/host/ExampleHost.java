// Stand-in for the platform host: loads a seed file, starts the module's app starters, then runs one service, plug-in or upgrade.
package kd.bos.host;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManagerFactory;
import kd.bos.orm.DataStore;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Usage: ExampleHost seed.json [command ...]; the seed may declare queues: {"queues": {app: [name, ...]}}; the registry's
 * {@code queue.<app>.<name>=<consumer class>} lines declare the app's queues with their consumer. Commands:
 * <pre>
 *   start                                         start the app starters only, print which seeded queues remain
 *   service cloud app service method [jsonArg...]  call a registered service
 *   plugin name entityNumber operation id[,id...]   hand an entity event to a registered plug-in
 *   upgrade name                                  run a registered upgrade service
 * </pre>
 * followed by optional {@code --show entity:field,field ...} to print those records after the call.
 */
public class ExampleHost {

	public static void main(String[] args) throws Exception {
		List<String> rest = new ArrayList<>(Arrays.asList(args));
		Map<String, Object> out = new LinkedHashMap<>();
		int show = rest.indexOf("--show");
		List<String> views = show < 0 ? Collections.emptyList() : new ArrayList<>(rest.subList(show + 1, rest.size()));
		if (show >= 0) {
			rest = rest.subList(0, show);
		}
		out.put("result", run(rest.toArray(new String[0])));
		for (String view : views) {
			String[] parts = view.split(":");
			List<Map<String, Object>> rows = new ArrayList<>();
			try (DataSet ds = QueryServiceHelper.queryDataSet("ExampleHost", parts[0], parts[1], null, "id")) {
				for (Row row : ds) {
					rows.add(row.getRowMeta().toMap(row));
				}
			}
			out.put(parts[0], rows);
		}
		System.out.println(JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
				SerializerFeature.WriteDateUseDateFormat, SerializerFeature.WriteNonStringKeyAsString));
		System.exit(0);
	}

	public static Object run(String[] args) throws Exception {
		String seed = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		DataStore.loadSeed(seed);
		JSONObject queues = JSON.parseObject(seed).getJSONObject("queues");
		Map<String, Boolean> queueExists = new TreeMap<>();
		for (String app : queues == null ? Collections.<String>emptySet() : queues.keySet()) {
			for (Object name : queues.getJSONArray(app)) {
				QueueDef def = new QueueDef();
				def.setName((String) name);
				DynamicQueueManagerFactory.get(app).add(def, true);
			}
		}
		Account account = AccountUtils.getAllAccountsOfCurrentEnv().get(0);
		RequestContextUtils.createRequestContext(account.getTenantId(), account.getAccountId(), null);
		Properties registry = DispatchServiceHelper.getRegistry();
		for (String key : registry.stringPropertyNames()) {
			if (key.startsWith("queue.")) {
				int dot = key.indexOf('.', 6);
				ConsumerDef consumer = new ConsumerDef();
				consumer.setClassName(registry.getProperty(key));
				QueueDef def = new QueueDef();
				def.setName(key.substring(dot + 1));
				def.setConsumers(Collections.singletonList(consumer));
				DynamicQueueManagerFactory.get(key.substring(6, dot)).add(def, true);
			}
		}
		for (String key : registry.stringPropertyNames()) {
			if (key.startsWith("appstarter.")) {
				((AppStarter) newInstance(registry.getProperty(key))).start();
			}
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ("MRP-INIT-SERVICE".equals(t.getName())) {
				t.join();
			}
		}
		String command = args.length > 1 ? args[1] : "start";
		switch (command) {
		case "service":
			return call(registry.getProperty("service." + args[2] + "." + args[3] + "." + args[4]), args[5],
					Arrays.copyOfRange(args, 6, args.length));
		case "plugin":
			IEventServicePlugin plugin = (IEventServicePlugin) newInstance(registry.getProperty("plugin." + args[2]));
			return plugin.handleEvent(new EntityEvent(args[3], args[4],
					args.length > 5 ? Arrays.asList(args[5].split(",")) : Arrays.asList()));
		case "upgrade":
			return ((IUpgradeService) newInstance(registry.getProperty("upgrade." + args[2])))
					.beforeExecuteSqlWithResult(null, null, null, null);
		default:
			for (String app : queues == null ? Collections.<String>emptySet() : queues.keySet()) {
				for (Object name : queues.getJSONArray(app)) {
					queueExists.put(app + ":" + name, QueueManager.getQueueDefWithRealQueueName(app,
							QueueManager.getRealQueueName(app, (String) name)) != null);
				}
			}
			return queueExists;
		}
	}

	private static Object newInstance(String className) throws Exception {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}

	/** Calls the public method of that name and argument count, each JSON argument read as its parameter type. */
	private static Object call(String className, String methodName, String[] jsonArgs) throws Exception {
		Object target = newInstance(className);
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(methodName) && m.getParameterCount() == jsonArgs.length) {
				Type[] types = m.getGenericParameterTypes();
				Object[] values = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					values[i] = JSON.parseObject(jsonArgs[i], types[i]);
				}
				return m.invoke(target, values);
			}
		}
		throw new IllegalArgumentException("No method " + methodName + "/" + jsonArgs.length + " on " + className);
	}
}

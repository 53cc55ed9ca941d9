/*
 * Host example: stands in for Eclipse with CDT, which cannot run here, to run the Dump Tensor
 * command. It starts Equinox with Eclipse's runtime bundles from the class path and installs the
 * plug-in and the CDT stand-in bundle. Inside the framework it plays a debug session of the program
 * that a description file holds: a project with a master launch mapped to it, a DSF session with its
 * IExpressions service and target memory, and the Variables view's selection, on which it runs the
 * handler that the plug-in declares for the command.
 *
 * Usage: DumpTensorHost <workspace folder> <description file>; prints the path of each file written.
 */
package host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.variable.VariableVMNode.VariableExpressionVMC;
import org.eclipse.cdt.dsf.internal.ui.DsfUIPlugin;
import org.eclipse.cdt.dsf.mi.service.MIStack.MIFrameDMC;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.IMemoryBlockRetrievalExtension;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ISources;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class DumpTensorHost {
	/** The bundles that the host starts, in this order, found on the class path by symbolic name. */
	private static final String[] BUNDLES = { "org.apache.felix.scr", "org.osgi.util.promise",
			"org.osgi.util.function", "org.osgi.service.component", "org.eclipse.equinox.common",
			"org.eclipse.core.jobs", "org.eclipse.equinox.registry", "org.eclipse.equinox.preferences",
			"org.osgi.service.prefs", "org.eclipse.core.contenttype", "org.eclipse.equinox.app",
			"org.eclipse.core.runtime", "org.eclipse.core.filesystem", "org.eclipse.core.resources",
			"org.eclipse.core.variables", "org.eclipse.core.expressions", "org.eclipse.debug.core",
			"org.eclipse.cdt.dsf.standin", "org.eclipse.cdt.dsf.dumptensor" };
	private static final String COMMAND_ID = "org.eclipse.cdt.dsf.debug.ui.dumpTensor";
	private static final String SESSION_ID_PROPERTY = "org.eclipse.cdt.dsf.service.IService.session_id";

	public static void main(String[] args) throws Exception {
		for (String path : run(new File(args[0]), new File(args[1]))) {
			System.out.println(path);
		}
	}

	/** Runs the command in a framework on the given workspace and returns the files it wrote. */
	@SuppressWarnings("unchecked")
	public static List<String> run(File workspace, File description) throws Exception {
		Map<String, String> locations = new HashMap<String, String>();
		Enumeration<URL> manifests = DumpTensorHost.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
		while (manifests.hasMoreElements()) {
			URL manifest = manifests.nextElement();
			try (InputStream in = manifest.openStream()) {
				String name = new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName");
				if (name != null) {
					locations.put(name.split(";")[0].trim(), "reference:"
							+ manifest.toString().replaceFirst("^jar:", "").replaceFirst("!?/META-INF/MANIFEST.MF$", ""));
				}
			}
		}
		Map<String, String> configuration = new HashMap<String, String>();
		configuration.put("org.osgi.framework.storage", new File(workspace, ".metadata/.osgi").getAbsolutePath());
		configuration.put("org.osgi.framework.storage.clean", "onFirstInit");
		configuration.put("osgi.instance.area", workspace.getAbsoluteFile().toURI().toString());
		// The workbench's packages cannot resolve without SWT and e4: they come from the class path
		configuration.put("org.osgi.framework.bootdelegation", "org.eclipse.core.commands,org.eclipse.core.commands.*,"
				+ "org.eclipse.core.expressions,org.eclipse.core.expressions.*,org.eclipse.jface.*,org.eclipse.ui,org.eclipse.ui.*");
		configuration.put("osgi.parentClassloader", "fwk");
		Framework framework = ServiceLoader.load(FrameworkFactory.class, DumpTensorHost.class.getClassLoader())
				.iterator().next().newFramework(configuration);
		framework.start();
		try {
			List<Bundle> bundles = new ArrayList<Bundle>();
			for (String name : BUNDLES) {
				bundles.add(framework.getBundleContext().installBundle(locations.get(name)));
			}
			for (Bundle bundle : bundles) {
				bundle.start();
			}
			Bundle standIn = bundles.get(Arrays.asList(BUNDLES).indexOf("org.eclipse.cdt.dsf.standin"));
			return (List<String>) standIn.loadClass(DumpTensorHost.class.getName())
					.getMethod("debug", File.class).invoke(null, description);
		} finally {
			framework.stop();
			framework.waitForStop(0);
		}
	}

	/** Inside the framework: plays the debug session and runs the command on its variables. */
	public static List<String> debug(File description) throws Exception {
		Properties program = new Properties();
		try (InputStream in = new FileInputStream(description)) {
			program.load(in);
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(program.getProperty("project"));
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationWorkingCopy launchConfiguration = launchManager
				.getLaunchConfigurationType("org.eclipse.cdt.launch.applicationLaunchType").newInstance(null, project.getName());
		launchConfiguration.setMappedResources(new IResource[] { project });
		Launch launch = new Launch(launchConfiguration, ILaunchManager.DEBUG_MODE, null);
		launch.setAttribute("role", "master");
		launchManager.addLaunch(launch);

		DsfSession session = DsfSession.startSession(Executors.newSingleThreadExecutor());
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(SESSION_ID_PROPERTY, session.getId());
		ServiceRegistration<?> registration = DsfUIPlugin.getBundleContext()
				.registerService(IExpressions.class.getName(), new Debugger(program), properties);
		// memoryRetrieval=false plays a target that offers no memory retrieval
		if (Boolean.parseBoolean(program.getProperty("memoryRetrieval", "true"))) {
			session.registerModelAdapter(IMemoryBlockRetrieval.class, memory(program));
		}
		try {
			// The frame's execution context has the process and the thread as parents
			IDMContext thread = new Context(session.getId(), program.getProperty("thread"));
			IDMContext execution = new Context(session.getId(), "execution",
					new Context(session.getId(), "process"), thread);
			MIFrameDMC frame = new MIFrameDMC(session.getId(), execution);
			List<VariableExpressionVMC> variables = new ArrayList<VariableExpressionVMC>();
			for (String name : program.getProperty("variables", "").split("\\s+")) {
				variables.add(new VariableExpressionVMC(new Expression(frame, name)));
			}
			EvaluationContext context = new EvaluationContext(null, variables);
			context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(variables));

			Path folder = project.getLocation().toFile().toPath();
			Map<Path, FileTime> before = modified(folder);
			AbstractHandler handler = createHandler();
			handler.execute(new ExecutionEvent(null, Collections.emptyMap(), null, context));
			handler.dispose();
			Map<Path, FileTime> after = modified(folder);
			return after.keySet().stream().filter(path -> !after.get(path).equals(before.get(path)))
					.map(Path::toString).sorted().collect(Collectors.toList());
		} finally {
			registration.unregister();
			DsfSession.endSession(session);
			launchManager.removeLaunch(launch);
			ResourcesPlugin.getWorkspace().save(true, null);
		}
	}

	/** Creates the handler that a plug-in's plugin.xml declares for the command, as the workbench does. */
	private static AbstractHandler createHandler() throws Exception {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		for (String namespace : registry.getNamespaces()) {
			for (IExtension extension : registry.getExtensions(namespace)) {
				if ("org.eclipse.ui.handlers".equals(extension.getExtensionPointUniqueIdentifier())) {
					for (IConfigurationElement element : extension.getConfigurationElements()) {
						if (COMMAND_ID.equals(element.getAttribute("commandId"))) {
							return (AbstractHandler) element.createExecutableExtension("class");
						}
					}
				}
			}
		}
		throw new IllegalStateException("No handler for " + COMMAND_ID);
	}

	private static Map<Path, FileTime> modified(Path folder) throws IOException {
		Map<Path, FileTime> times = new HashMap<Path, FileTime>();
		try (Stream<Path> paths = Files.walk(folder)) {
			for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
				times.put(path, Files.getLastModifiedTime(path));
			}
		}
		return times;
	}

	/** Target memory: the described bytes, by address. */
	private static Object memory(Properties program) {
		Map<BigInteger, Byte> bytes = new HashMap<BigInteger, Byte>();
		for (String key : program.stringPropertyNames()) {
			if (key.startsWith("memory.0x")) {
				BigInteger address = new BigInteger(key.substring("memory.0x".length()), 16);
				for (String value : program.getProperty(key).trim().split("\\s+")) {
					bytes.put(address, (byte) Integer.parseInt(value, 16));
					address = address.add(BigInteger.ONE);
				}
			}
		}
		// Only the calls the command makes are answered: the block for an address, and its bytes
		return Proxy.newProxyInstance(DumpTensorHost.class.getClassLoader(),
				new Class<?>[] { IMemoryBlockRetrievalExtension.class, IMemoryBlockExtension.class }, (proxy, method, args) -> {
					if (method.getName().equals("getExtendedMemoryBlock")) {
						return proxy;
					}
					if (!method.getName().equals("getBytesFromAddress")) {
						throw new UnsupportedOperationException(method.getName());
					}
					MemoryByte[] read = new MemoryByte[((Long) args[1]).intValue()];
					for (int i = 0; i < read.length; i++) {
						BigInteger address = ((BigInteger) args[0]).add(BigInteger.valueOf(i));
						if (!bytes.containsKey(address)) {
							throw new DebugException(new Status(IStatus.ERROR, "host", "No memory at 0x" + address.toString(16)));
						}
						read[i] = new MemoryByte(bytes.get(address));
					}
					return read;
				});
	}

	/** A context that describes itself by the text it is given. */
	private static class Context extends AbstractDMContext {
		private final String fDescription;

		Context(String sessionId, String description, IDMContext... parents) {
			super(sessionId, parents);
			fDescription = description;
		}

		@Override
		public String toString() {
			return fDescription;
		}
	}

	/** An expression in a stack frame. */
	private static class Expression extends Context implements IExpressions.IExpressionDMContext {
		Expression(IDMContext frame, String expression) {
			super(frame.getSessionId(), expression, frame);
		}

		@Override
		public String getExpression() {
			return toString();
		}
	}

	/**
	 * The debugger's answers from the description: an expression's members are the keys one name
	 * longer than it, its type is the key type.<expression>, and its value the key <expression>.
	 */
	private static class Debugger implements IExpressions {
		private final Properties fProgram;

		Debugger(Properties program) {
			fProgram = program;
		}

		@Override
		public void getSubExpressionCount(IExpressionDMContext exprCtx, DataRequestMonitor<Integer> rm) {
			rm.setData(members(exprCtx).length);
			rm.done();
		}

		@Override
		public void getSubExpressions(IExpressionDMContext exprCtx, DataRequestMonitor<IExpressionDMContext[]> rm) {
			rm.setData(members(exprCtx));
			rm.done();
		}

		@Override
		public void getExpressionData(IExpressionDMContext exprCtx, DataRequestMonitor<IExpressionDMData> rm) {
			String typeName = fProgram.getProperty("type." + exprCtx.getExpression());
			rm.setData(() -> typeName);
			rm.done();
		}

		@Override
		public void getFormattedExpressionValue(IExpressionDMContext exprCtx, String formatId, DataRequestMonitor<String> rm) {
			String value = fProgram.getProperty(exprCtx.getExpression());
			try {
				boolean hex = value.startsWith("0x");
				if ("HEX.Format".equals(formatId)) {
					rm.setData(hex ? value : "0x" + new BigInteger(value).toString(16));
				} else if ("DECIMAL.Format".equals(formatId)) {
					rm.setData(hex ? new BigInteger(value.substring(2), 16).toString() : value);
				} else {
					throw new IllegalArgumentException("Unknown format " + formatId);
				}
			} catch (RuntimeException e) {
				rm.setStatus(new Status(IStatus.ERROR, "host", "No " + formatId + " value of " + exprCtx.getExpression(), e));
			}
			rm.done();
		}

		private IExpressionDMContext[] members(IExpressionDMContext exprCtx) {
			String prefix = exprCtx.getExpression() + ".";
			TreeSet<String> names = new TreeSet<String>();
			for (String key : fProgram.stringPropertyNames()) {
				if (key.startsWith(prefix)) {
					names.add(prefix + key.substring(prefix.length()).split("\\.")[0]);
				}
			}
			return names.stream().map(name -> new Expression(exprCtx.getParents()[0], name))
					.toArray(IExpressionDMContext[]::new);
		}
	}
}

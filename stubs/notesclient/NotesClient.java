// The stand-in Notes client, the plug-in's start: it starts the platform and the plug-in (NotesPlatform) and
// opens a window standing in for a Notes view, with the databases of the data folder and their documents.
// Its context menu is built from the plug-in's plugin.xml the way Notes builds it: each contributed command
// shown when its visibleWhen expression holds, enabled and labelled as its handler says, run with an
// ExecutionEvent that carries the selection, the shell, the active part and a workbench window.
// Double-click opens a document (the client's current NotesUIDocument) in a window of its own.
// Database rows are database icons (adaptable to their Notes URL); below each, its forms and views are listed as the
// files of a Domino Designer project. Mail databases (path under mail/) show their documents in the mail view below,
// whose part is a CSIViewPart; with ViewsCheckMarkSel=1 in notes.ini at start it is a gutter view with check boxes.
package notesclient;

import com.ibm.csi.types.DocumentSummary;
import com.ibm.notes.java.api.data.NotesDocumentData;
import com.ibm.notes.java.ui.NotesUIWorkspace;
import com.ibm.notes.java.ui.adapters.NotesUIViewAdapter;
import com.ibm.notes.java.ui.documents.NotesUIDocument;
import com.ibm.notes.java.ui.documents.NotesUIField;
import com.ibm.rcp.csiviews.CSIViewPart;
import com.ibm.rcp.jface.viewers.AsyncStructuredViewer;
import com.ibm.rcp.swt.events.FocusChangedEvent;
import com.ibm.rcp.swt.events.IFocusChangedListener;
import com.ibm.workplace.noteswc.views.NotesView;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import lotus.domino.Database;
import lotus.domino.DbDirectory;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NoteCollection;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;
import lotus.domino.ViewEntry;
import lotus.domino.ViewNavigator;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;
import org.eclipse.ui.services.IServiceLocator;
import org.osgi.framework.Bundle;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NotesClient {
	private final Bundle plugin;
	private final Shell shell;
	private final Table table;
	private final Table mailView;
	private final GutterView gutter;
	private final NotesUIViewAdapter gutterElement;
	private final Menu menu;
	private final IWorkbenchWindow window;
	private final List<ISelectionListener> selectionListeners = new CopyOnWriteArrayList<ISelectionListener>();
	private final List<Element> menuCommands = new ArrayList<Element>();
	private final Map<String, String> handlerClasses = new HashMap<String, String>();
	private final Map<String, IHandler> handlers = new HashMap<String, IHandler>();
	private IStructuredSelection selection = StructuredSelection.EMPTY;
	private IWorkbenchPart part = new NotesView(null);

	public static void main(String[] args) throws Exception {
		Display display = new Display();
		NotesClient client = new NotesClient(display);
		client.shell.open();
		while (!client.shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		System.exit(0);
	}

	public NotesClient(Display display) throws Exception {
		plugin = NotesPlatform.start();
		Element pluginXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(plugin.getEntry("plugin.xml").openStream()).getDocumentElement();
		NodeList list = pluginXml.getElementsByTagName("handler");
		for (int i = 0; i < list.getLength(); i++) {
			Element handler = (Element) list.item(i);
			handlerClasses.put(handler.getAttribute("commandId"), handler.getAttribute("class"));
		}
		list = pluginXml.getElementsByTagName("menuContribution");
		for (int i = 0; i < list.getLength(); i++) {
			NodeList commands = ((Element) list.item(i)).getElementsByTagName("command");
			for (int j = 0; j < commands.getLength(); j++) {
				menuCommands.add((Element) commands.item(j));
			}
		}

		shell = new Shell(display);
		shell.setText("HCL Notes (stand-in) - Workspace");
		shell.setLayout(new GridLayout(1, false));
		shell.setSize(900, 640);
		Text link = new Text(shell, SWT.BORDER | SWT.SEARCH);
		link.setMessage("Paste a Notes URL (doclink) and press Enter to select it");
		link.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		link.addListener(SWT.DefaultSelection, e -> goTo(link.getText().trim()));
		table = new Table(shell, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		GridData tableSize = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableSize.heightHint = 300;
		table.setLayoutData(tableSize);
		table.setHeaderVisible(true);
		new Label(shell, SWT.NONE).setText("Mail");
		gutter = "1".equals(NotesFactory.notesIni().getProperty("ViewsCheckMarkSel")) ? new GutterView() : null;
		gutterElement = gutter == null ? null : standIn(NotesUIViewAdapter.class, Map.of("getSelectionProvider", a -> gutter));
		mailView = new Table(shell, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | (gutter == null ? SWT.NONE : SWT.CHECK));
		GridData mailSize = new GridData(SWT.FILL, SWT.FILL, true, true);
		mailSize.heightHint = 100;
		mailView.setLayoutData(mailSize);
		mailView.setHeaderVisible(true);
		for (String column : new String[] { "Title", "Form", "Notes URL" }) {
			new TableColumn(table, SWT.NONE).setText(column);
			new TableColumn(mailView, SWT.NONE).setText(column);
		}
		Session session = NotesFactory.createSession();
		DbDirectory dir = session.getDbDirectory("");
		for (Database db = dir.getFirstDatabase(DbDirectory.TEMPLATE_CANDIDATE); db != null; db = dir.getNextDatabase()) {
			String dbUrl = db.getNotesURL();
			addRow(table, db.getTitle() + " (" + db.getFilePath() + ")", "", dbUrl)
					.setData(standIn(IAdaptable.class, Map.of("getAdapter", a -> a[0] == URI.class ? URI.create(dbUrl) : null)));
			for (String folder : new String[] { "Forms", "Views" }) {
				NoteCollection design = db.createNoteCollection(false);
				design.setSelectForms(folder.equals("Forms"));
				design.setSelectViews(folder.equals("Views"));
				design.buildCollection();
				for (String id = design.getFirstNoteID(); id.length() > 0; id = design.getNextNoteID(id)) {
					String path = db.getFilePath().replace('/', '\\') + "/" + folder + "/"
							+ db.getDocumentByID(id).getItemValueString("$Title") + (folder.equals("Forms") ? ".form" : ".view");
					addRow(table, "    " + path, "", "").setData(designFile(path));
				}
			}
			ViewNavigator nav = db.getView("All").createViewNav();
			for (ViewEntry entry = nav.getFirstDocument(); entry != null; entry = nav.getNextDocument()) {
				Document doc = entry.getDocument();
				addRow(db.getFilePath().startsWith("mail/") ? mailView : table, "    " + doc.getItemValueString("Subject"),
						doc.getItemValueString("Form"), doc.getNotesURL());
			}
		}
		menu = new Menu(table);
		for (Table view : new Table[] { table, mailView }) {
			for (TableColumn column : view.getColumns()) {
				column.pack();
			}
			view.addListener(SWT.Selection, e -> selectionChanged(view));
			view.addListener(SWT.DefaultSelection, e -> openSelectedDocument());
			view.setMenu(menu);
		}
		menu.addListener(SWT.Show, e -> buildMenu());
		shell.addListener(SWT.Dispose, e -> gutterActive(false));

		// The window answers only getShell, getSelectionService and getPartService; any other
		// window method gives null, false or 0, where a real Eclipse workbench window gives its
		// pages, services and workbench. Its post-selection listeners are told of every change at
		// once, from selectionChanged.
		window = standIn(IWorkbenchWindow.class, Map.of("getShell", args -> shell,
				"getSelectionService", args -> standIn(org.eclipse.ui.ISelectionService.class, Map.of(
						"getSelection", a -> selection,
						"addPostSelectionListener", a -> selectionListeners.add((ISelectionListener) a[0]),
						"removePostSelectionListener", a -> selectionListeners.remove(a[0]))),
				"getPartService", args -> standIn(org.eclipse.ui.IPartService.class, Map.of("getActivePart", a -> part))));
	}

	/** An object of the given interface that answers the named methods and nothing else (null, false, 0). */
	@SuppressWarnings("unchecked")
	static <T> T standIn(Class<T> type, Map<String, java.util.function.Function<Object[], Object>> answers) {
		return (T) Proxy.newProxyInstance(NotesClient.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (answers.containsKey(method.getName())) {
				return answers.get(method.getName()).apply(args);
			} else if (method.getName().equals("equals")) {
				return proxy == args[0];
			} else if (method.getName().equals("hashCode")) {
				return System.identityHashCode(proxy);
			} else if (method.getName().equals("toString")) {
				return type.getSimpleName() + " stand-in";
			}
			return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? Integer.valueOf(0) : null;
		});
	}

	private static TableItem addRow(Table view, String title, String form, String url) {
		TableItem item = new TableItem(view, SWT.NONE);
		item.setText(new String[] { title, form, url });
		item.setData(new DocumentSummary(url));
		return item;
	}

	/** A file of a Domino Designer project (project/folder/name), as Designer's navigator selects it. */
	private static IFile designFile(String path) {
		IFile[] file = new IFile[1];
		file[0] = standIn(IFile.class, Map.of("getFullPath", a -> IPath.fromPortableString("/" + path),
				"getAdapter", a -> a[0] == IFile.class ? file[0] : null));
		return file[0];
	}

	/** The mail view as a gutter view: its selection is its checked rows; the row that gets the focus is told. */
	private class GutterView extends AsyncStructuredViewer {
		@Override
		public ISelection getSelection() {
			List<Object> checked = new ArrayList<Object>();
			for (TableItem item : mailView.getItems()) {
				if (item.getChecked()) {
					checked.add(item.getData());
				}
			}
			return new StructuredSelection(checked);
		}

		/**
		 * Ignored: the checked rows cannot be set through the viewer, unlike a JFace viewer, whose
		 * setSelection changes what is selected.
		 */
		@Override
		public void setSelection(ISelection selection) {
		}

		/**
		 * The listener is dropped, so selection-changed listeners never hear of checks, unlike a
		 * JFace viewer, which keeps its listeners and notifies them.
		 */
		@Override
		public void addSelectionChangedListener(ISelectionChangedListener listener) {
		}

		@Override
		public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		}

		void focusChanged(TableItem row) {
			for (IFocusChangedListener listener : focusListeners) {
				listener.focusChanged(new FocusChangedEvent(row));
			}
		}
	}

	/** While the gutter view is active it is the client's current element. */
	private void gutterActive(boolean active) {
		if (active || new NotesUIWorkspace().getCurrentElement() == gutterElement) {
			NotesUIWorkspace.setCurrentElement(active ? gutterElement : null);
		}
	}

	public Shell getShell() {
		return shell;
	}

	/** Selects the rows (of the workspace or of the mail view) with the given titles, as a user's click would. */
	public void select(String... titles) {
		Table view = table;
		List<Integer> rows = new ArrayList<Integer>();
		for (Table t : new Table[] { table, mailView }) {
			for (int i = 0; i < t.getItemCount(); i++) {
				if (Arrays.asList(titles).contains(t.getItem(i).getText(0).trim())) {
					view = t;
					rows.add(i);
				}
			}
		}
		view.setSelection(rows.stream().mapToInt(Integer::intValue).toArray());
		selectionChanged(view);
	}

	/** Checks the mail view's rows with the given titles, as clicks in the check boxes of a gutter view would. */
	public void check(String... titles) {
		for (TableItem item : mailView.getItems()) {
			item.setChecked(item.getChecked() || Arrays.asList(titles).contains(item.getText(0).trim()));
		}
		selectionChanged(mailView);
	}

	/** Selects a document by its Notes URL, as a doclink does. */
	public void goTo(String url) {
		table.deselectAll();
		selectionChanged(List.of(new DocumentSummary(url)), false);
	}

	/** A view's selection changed: a gutter view's workbench selection stays empty, its focus row is told. */
	private void selectionChanged(Table view) {
		List<Object> selected = new ArrayList<Object>();
		for (TableItem item : view.getSelection()) {
			selected.add(item.getData());
		}
		(view == table ? mailView : table).deselectAll();
		boolean gutterView = view == mailView && gutter != null;
		gutterActive(gutterView);
		selectionChanged(gutterView ? List.of() : selected, view == mailView);
		if (gutterView && view.getSelectionCount() > 0) {
			gutter.focusChanged(view.getSelection()[0]);
		}
	}

	private void selectionChanged(List<Object> selected, boolean mail) {
		selection = new StructuredSelection(selected);
		Object first = selected.isEmpty() ? null : selected.get(0);
		String url = first instanceof DocumentSummary ? ((DocumentSummary) first).getUrl()
				: first instanceof IAdaptable ? Objects.toString(((IAdaptable) first).getAdapter(URI.class), null) : null;
		part = mail ? new CSIViewPart() : new NotesView(url == null ? null : () -> url.split("/0/")[0]);
		for (ISelectionListener listener : selectionListeners) {
			listener.selectionChanged(part, selection);
		}
	}

	private IEvaluationContext context() {
		EvaluationContext context = new EvaluationContext(null, selection.toList());
		context.setAllowPluginActivation(true);
		context.addVariable("selection", selection);
		context.addVariable("activeMenuSelection", selection);
		context.addVariable("activePart", part);
		context.addVariable("activeShell", shell);
		context.addVariable("activeWorkbenchWindow", window);
		return context;
	}

	private IHandler handler(String commandId) throws Exception {
		IHandler handler = handlers.get(commandId);
		if (handler == null) {
			handler = (IHandler) plugin.loadClass(handlerClasses.get(commandId)).getDeclaredConstructor().newInstance();
			handlers.put(commandId, handler);
		}
		return handler;
	}

	/** Fills the context menu as Notes does when it is shown; returns its items. */
	public MenuItem[] buildMenu() {
		for (MenuItem item : menu.getItems()) {
			item.dispose();
		}
		IEvaluationContext context = context();
		for (Element command : menuCommands) {
			String commandId = command.getAttribute("commandId");
			try {
				// Only the first element inside visibleWhen is evaluated, and its checkEnabled
				// attribute is not read. In Eclipse, checkEnabled="true" also hides a command
				// whose handler is disabled.
				Element visibleWhen = (Element) command.getElementsByTagName("visibleWhen").item(0);
				Element expression = null;
				for (org.w3c.dom.Node n = visibleWhen == null ? null : visibleWhen.getFirstChild(); n != null && expression == null; n = n.getNextSibling()) {
					expression = n instanceof Element ? (Element) n : null;
				}
				if (expression != null && ExpressionConverter.getDefault().perform(expression).evaluate(context) != EvaluationResult.TRUE) {
					continue;
				}
				// The handler comes only from the class attribute of a handler element for this
				// command id. Its enabledWhen and activeWhen are not evaluated, and
				// setEnabled(context) is never called, so isEnabled alone decides. The Eclipse
				// handler service weighs all of these.
				IHandler handler = handler(commandId);
				MenuItem item = new MenuItem(menu, SWT.PUSH);
				// A command without a label attribute gets an empty item here, where Eclipse falls
				// back to the command's name.
				item.setText(command.getAttribute("label"));
				item.setEnabled(handler.isEnabled());
				if (handler instanceof IElementUpdater) {
					((IElementUpdater) handler).updateElement(new UIElement(standIn(IServiceLocator.class, Map.of())) {
						@Override
						public void setText(String text) {
							item.setText(text);
						}

						// Tooltip, icons and checked state are thrown away; an updater can change
						// only the text of this plain push item, where Eclipse applies them all to
						// its menu item.
						@Override
						public void setTooltip(String text) {
						}

						@Override
						public void setIcon(ImageDescriptor desc) {
						}

						@Override
						public void setDisabledIcon(ImageDescriptor desc) {
						}

						@Override
						public void setHoverIcon(ImageDescriptor desc) {
						}

						@Override
						public void setChecked(boolean checked) {
						}
					}, new HashMap<Object, Object>());
				}
				item.addListener(SWT.Selection, e -> run(handler, e));
			} catch (Exception e) {
				MessageDialog.openError(shell, "Menu", "Cannot show " + commandId + ": " + e);
			}
		}
		return menu.getItems();
	}

	private void run(IHandler handler, Event trigger) {
		try {
			// The event has a null command, so getCommand gives null, and no parameters. An event
			// built by Eclipse's handler service carries the command.
			handler.execute(new ExecutionEvent(null, new HashMap<Object, Object>(), trigger, context()));
		} catch (Exception e) {
			MessageDialog.openError(shell, "Command", e.toString());
		}
	}

	/** Opens the selected document: it becomes the client's current document, with the fields its form shows. */
	public Shell openSelectedDocument() {
		if (selection.size() != 1 || !(selection.getFirstElement() instanceof DocumentSummary)) {
			return null;
		}
		try {
			Session session = NotesFactory.createSession();
			String url = ((DocumentSummary) selection.getFirstElement()).getUrl();
			Document doc = (Document) session.resolve(url);
			Map<String, List<?>> values = new LinkedHashMap<String, List<?>>();
			List<NotesUIField> fields = new ArrayList<NotesUIField>();
			StringBuilder shown = new StringBuilder();
			for (Item item : doc.getItems()) {
				if (!item.getName().startsWith("$") && !values.containsKey(item.getName())) {
					values.put(item.getName(), item.getValues());
					fields.add(new NotesUIField(item.getName(), item.getText()));
				}
			}
			Map<String, String> formulas = doc.getParentDatabase().getDisplayFormulas(doc.getItemValueString("Form"));
			for (Map.Entry<String, String> formula : formulas.entrySet()) {
				List<?> value = session.evaluate(formula.getValue(), doc);
				values.put(formula.getKey(), value);
				fields.add(new NotesUIField(formula.getKey(), String.valueOf(value.get(0)).replaceAll("\\.0$", "")));
			}
			for (NotesUIField field : fields) {
				shown.append(field.getName()).append(": ").append(field.getText()).append('\n');
			}
			NotesUIWorkspace.setCurrentElement(new NotesUIDocument(url, new NotesDocumentData(doc.getUniversalID(), values), fields));
			Shell docShell = new Shell(shell, SWT.SHELL_TRIM);
			docShell.setText(doc.getItemValueString("Subject") + " - " + doc.getParentDatabase().getTitle());
			docShell.setLayout(new FillLayout());
			new Text(docShell, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL).setText(shown.toString());
			docShell.addListener(SWT.Dispose, e -> NotesUIWorkspace.setCurrentElement(null));
			docShell.setBounds(shell.getBounds().x + shell.getBounds().width, shell.getBounds().y, 500, 400);
			docShell.open();
			return docShell;
		} catch (NotesException e) {
			MessageDialog.openError(shell, "Open document", e.text);
			return null;
		}
	}
}

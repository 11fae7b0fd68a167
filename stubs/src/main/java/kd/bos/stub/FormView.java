// Part of the host platform stand-in: one open form. It makes the form's plug-ins from the
// metadata and runs their life cycle in the host's order (initialize, registerListener,
// loadCustomControlMetas, createNewData/afterCreateNewData or afterLoadData, beforeBindData,
// afterBindData), then passes on the user's actions; it keeps the state of its controls so that
// it can be printed.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Unlike the platform's form view, which draws its form in the user's browser, this one draws
 * nothing: notifications, confirm boxes, saves and opened URLs become log lines through Host,
 * while visibility, enabled state and metadata updates are only recorded in maps that describe
 * prints.
 */
public class FormView implements IFormView {
    private static int pageCounter;
    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected final JSONObject decl;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final DataModel model;
    protected final PageCache pageCache = new PageCache();
    protected final Map<String, Control> controls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    protected final Map<String, Object> visibility = new LinkedHashMap<>();
    protected final Map<String, Object> enabled = new LinkedHashMap<>();
    protected final Map<String, Map<String, Object>> metadataUpdates = new LinkedHashMap<>();
    protected final Map<String, List<ItemClickListener>> itemListeners = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    protected final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();
    protected final List<FormView> children = new ArrayList<>();
    protected final Map<Class<?>, Object> services = new LinkedHashMap<>();
    protected List<Map<String, Object>> customControlMetas = new ArrayList<>();
    protected Object returnData;
    protected boolean closed;

    public FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.decl = Metadata.form(parameter.getFormId());
        if (parameter.getAppId() == null) {
            // the host knows the app a form belongs to; the metadata says it as "app"
            parameter.setAppId(decl.getString("app"));
        }
        if (parameter.getPageId() == null) {
            parameter.setPageId(parameter.getFormId() + "-" + (++pageCounter));
        }
        String entity = decl.getString("entity") != null ? decl.getString("entity") : parameter.getFormId();
        this.model = new DataModel(this, Metadata.type(entity));
    }

    /** Opens a form: makes the view its metadata asks for and runs the opening life cycle. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        JSONObject decl = Metadata.form(parameter.getFormId());
        String viewClass = decl.getString("view");
        FormView view;
        try {
            view = viewClass == null ? new FormView(parameter, parent)
                    : (FormView) Class.forName(viewClass).getConstructor(FormShowParameter.class, FormView.class)
                    .newInstance(parameter, parent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make the view of " + parameter.getFormId(), e);
        }
        if (parent != null) {
            if (parameter.getOpenStyle().getShowType() == ShowType.InContainer) {
                // a form shown in a container replaces the form shown there before
                parent.children.removeIf(c -> c.parameter.getOpenStyle().getShowType() == ShowType.InContainer
                        && java.util.Objects.equals(c.parameter.getOpenStyle().getTargetKey(), parameter.getOpenStyle().getTargetKey()));
            }
            parent.children.add(view);
        }
        if (parameter.getOpenStyle().getShowType() != ShowType.InContainer || parent == null) {
            Host.setCurrent(view);
        }
        Host.log("opened " + parameter.getFormId() + (parameter.getCustomParams().isEmpty() ? "" : " " + parameter.getCustomParams()));
        view.start();
        return view;
    }

    protected void start() {
        // parameters that the form's metadata declares as "long" arrive as Long, as the host's
        // openers pass them (the runner types them as text)
        JSONObject kinds = decl.getJSONObject("params");
        for (String name : kinds == null ? new java.util.HashSet<String>() : kinds.keySet()) {
            Object v = parameter.getCustomParams().get(name);
            if ("long".equals(kinds.getString(name)) && (v instanceof String || v instanceof Integer)) {
                parameter.setCustomParam(name, Long.valueOf(String.valueOf(v)));
            }
        }
        JSONArray names = decl.getJSONArray("plugins");
        if (names != null) {
            for (int i = 0; i < names.size(); i++) {
                try {
                    AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(names.getString(i)).newInstance();
                    plugin.setView(this);
                    plugins.add(plugin);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot make plug-in " + names.getString(i), e);
                }
            }
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        // the host passes the form's show parameter as the source of this event
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        for (AbstractFormPlugin p : plugins) {
            p.loadCustomControlMetas(metas);
        }
        customControlMetas = metas.getItems();
        model.beginInit();
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject stored = pk == null ? null : Store.get().find(model.getDataEntityType().getName(), pk);
        if (stored != null) {
            model.setData(stored);
            for (AbstractFormPlugin p : plugins) {
                p.afterLoadData(e);
            }
        } else {
            BizDataEventArgs bizData = new BizDataEventArgs(this);
            for (AbstractFormPlugin p : plugins) {
                p.createNewData(bizData);
            }
            if (bizData.getDataEntity() instanceof DynamicObject) {
                model.setData((DynamicObject) bizData.getDataEntity());
            }
            applyDefaults();
            for (AbstractFormPlugin p : plugins) {
                p.afterCreateNewData(e);
            }
        }
        model.endInit();
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
        for (Control c : new ArrayList<>(controls.values())) {
            c.bindData();
        }
        model.setDataChanged(false);
    }

    /** Default values that the form's metadata declares. */
    private void applyDefaults() {
        JSONObject defaults = decl.getJSONObject("defaults");
        if (defaults != null) {
            for (String key : defaults.keySet()) {
                Object value = defaults.get(key);
                if (value instanceof String && ((String) value).startsWith("$")) {
                    // "$name": the value of the opener's custom parameter "name"
                    value = parameter.getCustomParams().get(((String) value).substring(1));
                }
                model.getDataEntity().set(key, value);
            }
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public JSONObject getDeclaration() {
        return decl;
    }

    public List<FormView> getChildren() {
        return children;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    public List<Map<String, Object>> getCustomControlMetas() {
        return customControlMetas;
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    /** The control of a key: from a plug-in's onGetControl, else of the type the metadata declares. */
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        // the host asks the plug-ins for a control at each request; a control built at run time (not
        // in the form's metadata) is asked for again each time, and replaced when a plug-in gives one
        JSONObject declared = decl.getJSONObject("controls");
        boolean dynamic = control != null && (declared == null || !declared.keySet().stream().anyMatch(key::equalsIgnoreCase));
        if (control == null || dynamic) {
            OnGetControlArgs args = new OnGetControlArgs(this, key.toLowerCase());
            for (AbstractFormPlugin p : plugins) {
                p.onGetControl(args);
            }
            if (control != null && args.getControl() == null) {
                return (T) control;
            }
            control = args.getControl() != null ? args.getControl() : makeControl(key);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.",
        "kd.bos.form.chart.", "kd.bos.form.cardentry.", "kd.bos.form.control.grid.", "kd.bos.ext.form.control.", "kd.bos.list.",
        "kd.bos.report.", "kd.bos.form."};

    private Control makeControl(String key) {
        JSONObject types = decl.getJSONObject("controls");
        String type = types == null ? null : types.getString(key);
        if (type == null && types != null) {
            for (String k : types.keySet()) {
                if (k.equalsIgnoreCase(key)) {
                    type = types.getString(k);
                }
            }
        }
        if (type != null) {
            for (String pkg : type.contains(".") ? new String[] {""} : CONTROL_PACKAGES) {
                try {
                    return (Control) Class.forName(pkg + type).newInstance();
                } catch (ClassNotFoundException e) {
                    // next package
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            throw new IllegalStateException("unknown control type " + type + " of " + key);
        }
        return new Control();
    }

    public IDataModel getModel() {
        return model;
    }

    public DataModel getDataModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public IFormView getParentView() {
        return parent;
    }

    public String getPageId() {
        return parameter.getPageId();
    }

    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    public void showForm(FormShowParameter child) {
        if (child.getParentPageId() == null) {
            child.setParentPageId(getPageId());
        }
        // the host sends the show parameter to the client as JSON: dates in custom params arrive as text
        for (Map.Entry<String, Object> param : child.getCustomParams().entrySet()) {
            if (param.getValue() instanceof java.util.Date) {
                param.setValue(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) param.getValue()));
            }
        }
        open(child, this);
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibility.put(key, visible);
        }
    }

    public Boolean getVisible(String key) {
        return (Boolean) visibility.get(key);
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    private void notify(String kind, String message) {
        Host.log(parameter.getFormId() + " " + kind + ": " + message);
    }

    public void showTipNotification(String message) {
        notify("tip", message);
    }

    /**
     * The platform shows the tip for the given delay; this stub ignores delay and logs the message
     * as the one-argument overload does.
     */
    public void showTipNotification(String message, Integer delay) {
        notify("tip", message);
    }

    public void showErrorNotification(String message) {
        notify("error", message);
    }

    public void showSuccessNotification(String message) {
        notify("success", message);
    }

    public void showMessage(String message) {
        notify("message", message);
    }

    /**
     * The platform shows a message box with these options; here options is ignored, and the box
     * stays pending in confirms until the runner answers it through confirm.
     */
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.put(listener.getCallBackId(), listener);
        notify("confirm " + listener.getCallBackId(), message);
    }

    /** The user's answer to a confirm box. */
    public void confirm(String callBackId, boolean yes) {
        ConfirmCallBackListener listener = confirms.remove(callBackId);
        if (listener == null) {
            throw new IllegalStateException("no confirm " + callBackId + " is open");
        }
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, callBackId, yes ? MessageBoxResult.Yes : MessageBoxResult.No);
        for (AbstractFormPlugin p : plugins) {
            if (listener.getPlugin() == null || listener.getPlugin() == p) {
                p.confirmCallBack(evt);
            }
        }
    }

    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeClosed(before);
        }
        closed = true;
        Host.log("closed " + parameter.getFormId() + (returnData == null ? "" : ", returned " + com.alibaba.fastjson.JSON.toJSONString(returnData)));
        if (Host.current() == this) {
            Host.setCurrent(parent);
        }
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            ClosedCallBackEvent evt = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
            for (AbstractFormPlugin p : parent.plugins) {
                Object target = callBack.getPlugin();
                if (target == null || target == p || target instanceof String && p.getClass().getName().equals(target)) {
                    p.closedCallBack(evt);
                }
            }
        }
    }

    /**
     * Does nothing here; in the platform updateView pushes the model's current values to the
     * client so that the page shows them.
     */
    public void updateView() {
    }

    /**
     * Does nothing here; in the platform this pushes the named control's current value to the
     * client.
     */
    public void updateView(String key) {
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        metadataUpdates.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(metadata);
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.IClientViewProxy.class && !services.containsKey(type)) {
            services.put(type, new kd.bos.mvc.form.ClientViewProxy(this));
        }
        return (T) services.get(type);
    }

    public void firePropertyChanged(PropertyChangedArgs args) {
        for (AbstractFormPlugin p : plugins) {
            p.propertyChanged(args);
        }
    }

    /** Runs an operation: beforeDoOperation (a plug-in may cancel), the operation, afterDoOperation. */
    public OperationResult invokeOperation(String operationKey) {
        // Only "save" and "refresh" get their own operation types; any other key becomes
        // Donothing, so nothing runs between the two events. The platform instead runs the
        // operation that the form's metadata binds to the key.
        FormOperate operate = "save".equals(operationKey) ? new Save(operationKey)
                : "refresh".equals(operationKey) ? new kd.bos.form.operate.formop.Refresh(operationKey) : new Donothing(operationKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        if (operate instanceof Save) {
            // A save goes straight to the in-memory Store; no validators or operation plug-ins
            // run, unlike a save on the platform.
            Store.get().save(model.getDataEntity());
            result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
            Host.log(parameter.getFormId() + " saved " + model.getDataEntity().getPkValue());
            model.setDataChanged(false);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        try {
            for (AbstractFormPlugin p : plugins) {
                p.afterDoOperation(after);
            }
        } catch (kd.bos.exception.KDBizException e) {
            // the host shows a business exception thrown by a plug-in as a message to the user
            showErrorNotification(e.getMessage());
        }
        return result;
    }

    public void addItemClickListener(String toolbar, ItemClickListener listener) {
        List<ItemClickListener> listeners = itemListeners.computeIfAbsent(toolbar, k -> new ArrayList<>());
        if (!listeners.contains(listener)) {
            // a listener registered twice hears a click once, as with click listeners
            listeners.add(listener);
        }
    }

    /** A click on a toolbar item; an item that the metadata binds to an operation runs it after. */
    public void itemClick(String toolbar, String item) {
        JSONObject ops = decl.getJSONObject("items");
        String op = ops == null ? null : ops.getString(item);
        ItemClickEvent evt = new ItemClickEvent(getControl(toolbar), item, op == null ? item : op);
        for (ItemClickListener l : itemListeners.getOrDefault(toolbar, new ArrayList<>())) {
            l.itemClick(evt);
        }
        if (op != null) {
            invokeOperation(op);
        }
    }

    /**
     * A runner command that this kind of view answers (list and report views add theirs). Every view
     * answers "embed FORMID [k=v...]": the host shows that form (a card of this page) inside this one,
     * as its child; the user is then on the card.
     */
    public void command(String cmd, List<String> args) {
        if ("embed".equals(cmd) && !args.isEmpty()) {
            FormShowParameter child = new FormShowParameter();
            child.setFormId(args.get(0));
            for (String arg : args.subList(1, args.size())) {
                int eq = arg.indexOf('=');
                child.setCustomParam(arg.substring(0, eq), Runner.value(arg.substring(eq + 1)));
            }
            showForm(child);
            return;
        }
        throw new IllegalArgumentException("unknown command " + cmd);
    }

    /**
     * Does nothing here; in the platform it sends the given view's pending actions to the client.
     */
    public void sendFormAction(IFormView view) {
    }

    /**
     * Only logs; the platform's refresh reloads the form.
     */
    public void refresh() {
        Host.log(parameter.getFormId() + " refreshed");
    }

    /**
     * Only logs the URL, where the platform opens it in the user's browser.
     */
    public void openUrl(String url) {
        Host.log(parameter.getFormId() + " open url: " + url);
    }

    /** The printable state: data, entries, controls, visibility, opened forms. */
    public String describe(String key) {
        StringBuilder sb = new StringBuilder();
        if (key != null) {
            Control c = getControl(key);
            sb.append(key).append(' ').append(c.getState());
            if (visibility.containsKey(key)) {
                sb.append(" visible=").append(visibility.get(key));
            }
            if (metadataUpdates.containsKey(key)) {
                sb.append(" metadata=").append(metadataUpdates.get(key));
            }
            return sb.toString();
        }
        sb.append("form ").append(parameter.getFormId()).append(closed ? " (closed)" : "").append('\n');
        DynamicObject data = model.getDataEntity();
        Map<String, Object> header = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : data.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
                sb.append("  entry ").append(e.getKey()).append(" (").append(rows.size()).append(" rows)\n");
                for (int i = 0; i < rows.size(); i++) {
                    sb.append("    [").append(i).append("] ").append(printable(rows.get(i))).append('\n');
                }
            } else if (e.getValue() != null) {
                header.put(e.getKey(), printable(data.get(e.getKey()), true));
            }
        }
        sb.append("  data ").append(header).append('\n');
        for (Map.Entry<String, Control> e : controls.entrySet()) {
            if (!e.getValue().getState().isEmpty()) {
                sb.append("  control ").append(e.getKey()).append(' ').append(e.getValue().getState()).append('\n');
            }
        }
        for (Map<String, Object> meta : customControlMetas) {
            sb.append("  custom ").append(meta.get("id")).append(' ').append(text(meta)).append('\n');
        }
        if (!visibility.isEmpty()) {
            sb.append("  visible ").append(visibility).append('\n');
        }
        if (!enabled.isEmpty()) {
            sb.append("  enabled ").append(enabled).append('\n');
        }
        if (!metadataUpdates.isEmpty()) {
            sb.append("  metadata ").append(metadataUpdates).append('\n');
        }
        for (FormView child : children) {
            sb.append("  opened ").append(child.parameter.getFormId()).append(child.closed ? " (closed)" : "").append(' ')
                    .append(child.parameter.getCustomParams()).append('\n');
            if (child.parameter.getOpenStyle().getShowType() == ShowType.InContainer && !child.closed) {
                // a form embedded in a container of this one is shown with it
                sb.append(child.describe(null).replaceAll("(?m)^", "    "));
            }
        }
        return sb.toString();
    }

    /** The text of control metadata built at run time (ControlAp.createControl): its labels, "[key]" before a clickable one. */
    @SuppressWarnings("unchecked")
    public static String text(Map<String, Object> control) {
        StringBuilder sb = new StringBuilder();
        String key = Boolean.TRUE.equals(control.get("clickable")) ? "[" + control.get("key") + "] " : "";
        if (control.get("items") instanceof List) {
            for (Object item : (List<Object>) control.get("items")) {
                String t = item instanceof Map ? text((Map<String, Object>) item) : "";
                sb.append(sb.length() > 0 && !t.isEmpty() ? " | " : "").append(t);
            }
            return key + (control.get("name") == null ? sb.toString() : control.get("name") + " | " + sb);
        }
        if (control.get("name") != null) {
            sb.append(key).append(String.valueOf(control.get("name")).replace("\r\n", " "));
        }
        return sb.toString();
    }

    static Object printable(Object v) {
        return printable(v, false);
    }

    static Object printable(Object v, boolean nested) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (nested && o.getDynamicObjectType().getName() != null && o.getPkValue() != null && o.getParent() == null
                    && (o.getValues().containsKey("number") || o.getValues().containsKey("name"))) {
                return o.getDynamicObjectType().getName() + "#" + o.getPkValue() + "(" + (o.getValues().containsKey("name")
                        ? o.getString("name") : o.getString("number")) + ")";
            }
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : o.getValues().keySet()) {
                Object x = o.getValues().get(k);
                m.put(k, x instanceof DynamicObjectCollection ? ((DynamicObjectCollection) x).size() + " rows" : printable(o.get(k), true));
            }
            return m;
        }
        if (v instanceof java.util.Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) v);
        }
        return v;
    }
}

// The start of the host platform stand-in: plays the host's part on a commands file (or stdin),
// one command a line, '#' comments. It prints what each command did and, on "show", the state of
// the form the user is on. Commands: load FILE.json, user ID [ORGID], open FORMID [k=v...],
// set FIELD VALUE [ROW], newrow ENTRY, select [KEY] ROW..., click KEY, item TOOLBAR ITEM, op KEY,
// confirm ID yes|no, return [k=v...] or return VALUE, close, show [KEY], dump ENTITY [FIELDS], task CLASS, list ENTITY [k=v...],
// mq CLASS FILE (the file's text is the message body), token-server.
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class Runner {
    private final PrintStream out;
    private Path base = Paths.get(".");
    private boolean failed;

    public Runner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        Runner runner = new Runner(new PrintStream(System.out, true, "UTF-8"));
        Reader reader;
        if (args.length > 0 && !"-".equals(args[0])) {
            runner.base = Paths.get(args[0]).toAbsolutePath().getParent();
            reader = Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8);
        } else {
            reader = new InputStreamReader(System.in, StandardCharsets.UTF_8);
        }
        try (BufferedReader in = new BufferedReader(reader)) {
            for (String line; (line = in.readLine()) != null; ) {
                runner.run(line);
            }
        }
        TokenServer.stop();
        System.exit(runner.failed ? 1 : 0);
    }

    /** Runs one command line and prints what it did. */
    public void run(String line) {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        out.println("> " + text);
        try {
            execute(split(text));
        } catch (Throwable e) {
            Throwable cause = e;
            while (cause.getCause() != null && (cause instanceof java.lang.reflect.InvocationTargetException
                    || cause instanceof IllegalStateException && cause.getCause() != null)) {
                cause = cause.getCause();
            }
            if (cause instanceof kd.bos.exception.KDBizException && Host.current() != null) {
                // the host shows a business exception thrown by a plug-in as a message to the user
                Host.current().showErrorNotification(cause.getMessage());
            } else {
                failed = true;
                out.println("  failed: " + cause);
            }
            if (Boolean.getBoolean("kd.trace")) {
                cause.printStackTrace(out);
            }
        }
        awaitBackgroundTasks();
        for (String logged : Host.drain()) {
            out.println("  " + logged);
        }
    }

    /** Lets work that a command handed to the background pool ("tctrc-task" threads) finish, for up to a minute. */
    private static void awaitBackgroundTasks() {
        long until = System.currentTimeMillis() + 60000L;
        while (System.currentTimeMillis() < until) {
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                busy |= t.getName().startsWith("tctrc-task") && t.getState() != Thread.State.WAITING;
            }
            if (!busy) {
                return;
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static List<String> split(String text) {
        List<String> words = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (char c : text.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == '{' || c == '[')) {
                depth++;
            } else if (!quoted && (c == '}' || c == ']')) {
                depth--;
            }
            if (Character.isWhitespace(c) && depth == 0 && !quoted) {
                if (sb.length() > 0) {
                    words.add(sb.toString());
                    sb.setLength(0);
                }
            } else {
                sb.append(c);
            }
        }
        if (sb.length() > 0) {
            words.add(sb.toString());
        }
        return words;
    }

    /** A value as typed: JSON when it looks like a JSON object, array or quoted string; else the text. */
    public static Object value(String text) {
        if (text.startsWith("{") || text.startsWith("[") || text.startsWith("\"")) {
            return JSON.parse(text);
        }
        return "null".equals(text) ? null : text;
    }

    private static Map<String, Object> params(List<String> words, int from) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = from; i < words.size(); i++) {
            String w = words.get(i);
            int eq = w.indexOf('=');
            if (eq > 0) {
                map.put(w.substring(0, eq), value(w.substring(eq + 1)));
            }
        }
        return map;
    }

    private FormView view() {
        FormView view = Host.current();
        if (view == null) {
            throw new IllegalStateException("no form is open");
        }
        return view;
    }

    private void execute(List<String> w) throws Exception {
        String cmd = w.get(0);
        switch (cmd) {
            case "load":
                Path file = base.resolve(w.get(1));
                int n = Store.get().load(JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
                out.println("  loaded " + n + " rows");
                break;
            case "user":
                RequestContext.get().setUserId(Long.parseLong(w.get(1)));
                if (w.size() > 2) {
                    RequestContext.get().setOrgId(Long.parseLong(w.get(2)));
                }
                break;
            case "open":
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(w.get(1));
                parameter.setCustomParams(params(w, 2));
                FormView.open(parameter, null);
                break;
            case "list":
                kd.bos.list.ListShowParameter list = new kd.bos.list.ListShowParameter();
                list.setBillFormId(w.get(1));
                list.setCustomParams(params(w, 2));
                FormView.open(list, null);
                break;
            case "set":
                view().getDataModel().userSetValue(w.get(1), value(w.get(2)), w.size() > 3 ? Integer.parseInt(w.get(3)) : -1);
                break;
            case "newrow":
                out.println("  row " + view().getModel().createNewEntryRow(w.get(1)));
                break;
            case "select":
                select(w);
                break;
            case "click":
                view().<Control>getControl(w.get(1)).click();
                break;
            case "item":
                view().itemClick(w.get(1), w.get(2));
                break;
            case "op":
                out.println("  success: " + view().invokeOperation(w.get(1)).isSuccess());
                break;
            case "confirm":
                view().confirm(w.get(1), "yes".equalsIgnoreCase(w.get(2)));
                break;
            case "return":
                FormView current = view();
                // "return VALUE" (one word, no "=") hands back that plain value
                current.returnDataToParent(w.size() == 2 && !w.get(1).contains("=") ? value(w.get(1)) : new HashMap<>(params(w, 1)));
                current.close();
                break;
            case "close":
                view().close();
                break;
            case "show":
                out.print(w.size() > 1 ? "  " + view().describe(w.get(1)) + "\n" : view().describe(null));
                break;
            case "dump":
                dump(w);
                break;
            case "task":
                // a scheduled task has no form: its log is what the schedule console shows
                String logInfo = System.getProperty("kd.log.info");
                System.setProperty("kd.log.info", "true");
                try {
                    Object task = Class.forName(w.get(1)).newInstance();
                    task.getClass().getMethod("execute", RequestContext.class, Map.class).invoke(task, RequestContext.get(), params(w, 2));
                } finally {
                    System.setProperty("kd.log.info", logInfo == null ? "false" : logInfo);
                }
                break;
            case "mq":
                String body = new String(Files.readAllBytes(base.resolve(w.get(2))), StandardCharsets.UTF_8);
                Object consumer = Class.forName(w.get(1)).newInstance();
                ((kd.bos.mq.MessageConsumer) consumer).onMessage(body, w.get(2), false, new kd.bos.mq.MessageAcker() {
                    public void ack(String messageId) {
                        Host.log("ack " + messageId);
                    }

                    public void deny(String messageId) {
                        Host.log("deny " + messageId);
                    }

                    public void discard(String messageId) {
                        Host.log("discard " + messageId);
                    }
                });
                break;
            case "token-server":
                out.println("  token server on 127.0.0.1:" + TokenServer.start(TokenServer.configuredPort()).getAddress().getPort());
                break;
            default:
                command(w);
        }
    }

    /**
     * Another command: taken by the control its second word names where that control answers
     * commands (listbox, tree, chart...), else by the current view (list and report views).
     */
    private void command(List<String> w) {
        FormView view = view();
        if (w.size() > 1) {
            Control control = view.getControl(w.get(1));
            if (control instanceof Commandable) {
                ((Commandable) control).command(w.get(0), w.subList(2, w.size()));
                return;
            }
        }
        view.command(w.get(0), w.subList(1, w.size()));
    }

    private void select(List<String> w) {
        int from = 1;
        String key = null;
        if (w.size() > 1 && !w.get(1).matches("-?\\d+")) {
            key = w.get(1);
            from = 2;
        }
        FormView view = view();
        if (key == null) {
            com.alibaba.fastjson.JSONObject types = view.getDeclaration().getJSONObject("controls");
            for (String k : types == null ? new ArrayList<String>() : types.keySet()) {
                if (key == null && view.getControl(k) instanceof Selectable) {
                    key = k;
                }
            }
        }
        int[] rows = new int[w.size() - from];
        for (int i = from; i < w.size(); i++) {
            rows[i - from] = Integer.parseInt(w.get(i));
        }
        ((Selectable) view.getControl(key)).select(rows);
    }

    private void dump(List<String> w) {
        String entity = w.get(1);
        if (w.size() > 2) {
            for (DynamicObject row : Query.query(entity, w.get(2), new QFilter[0], null, -1)) {
                out.println("  " + FormView.printable(row));
            }
        } else {
            for (DynamicObject row : Store.get().rows(entity)) {
                out.println("  " + FormView.printable(row));
            }
        }
    }
}

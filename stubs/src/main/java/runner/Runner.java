// Stand-in host's runner (not part of the platform or the module): plays the user at the stand-in platform.
// It reads commands, one a line, from a script file or standard input, and prints what the forms hold.
package runner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.AppCaches;
import kd.bos.standin.Conversion;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;

public class Runner {

    static final String HELP = String.join("\n",
            "data FILE.json                 load records into the store",
            "open FORM [PK] [status=ADDNEW|EDIT|VIEW] [app=APP] [org=ORG] [param.KEY=JSON]..  (org: the user's organisation)",
            "open FORM from=PK [app=APP]     a new bill starting with a stored record's data",
            "list FORM [filter.FIELD=VALUE]..  open a list form, with the user's filters",
            "set FIELD VALUE [row=N]        type a value (\"null\" clears it)",
            "row ENTRY N                    click a row",
            "add ENTRY | del ENTRY N [M..]  add a row or delete rows (one selection)",
            "click KEY | link FIELD row=N   click a control or a hyperlink cell",
            "f7 FIELD [row=N]               open a reference field's list",
            "pick PK..                      pick rows of the list on top",
            "op KEY                         run an operation",
            "answer yes|no                  answer the confirm box",
            "close [JSON]                   close the form on top, returning data",
            "import FORM FILE.json           import the file's bills of FORM (each saved and printed)",
            "push SOURCE TARGET PK.. [param.KEY=VALUE]..  convert bills (options as variables), print the targets",
            "cache NAME KEY JSON            put a value into an app cache (NAME = app/region/type), or the page cache of the form on top (NAME = page)",
            "show [ENTRY]                   print the form on top",
            "store ENTITY [PK]              print stored records");

    private final PrintStream out;
    private FormView root;

    public Runner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        Reader in = args.length > 0 ? new FileReader(args[0]) : new InputStreamReader(System.in, "UTF-8");
        Runner runner = new Runner(System.out);
        try (BufferedReader lines = new BufferedReader(in)) {
            String line;
            while ((line = lines.readLine()) != null) {
                runner.execute(line);
            }
        }
    }

    /** The form the user works on: the last shown form that is still open, from the first one opened. */
    public FormView top() {
        FormView view = root;
        boolean deeper = true;
        while (view != null && deeper) {
            deeper = false;
            List<FormView> shown = view.getShown();
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (!shown.get(i).isClosed()) {
                    view = shown.get(i);
                    deeper = true;
                    break;
                }
            }
        }
        return view;
    }

    public void execute(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        out.println("> " + line);
        List<String> words = new ArrayList<>(Arrays.asList(line.split("\\s+")));
        String cmd = words.remove(0);
        Map<String, String> opts = new LinkedHashMap<>();
        words.removeIf(w -> {
            int eq = w.indexOf('=');
            if (eq > 0 && w.substring(0, eq).matches("row|status|app|org|from|param\\..+|filter\\..+")) {
                opts.put(w.substring(0, eq), w.substring(eq + 1));
                return true;
            }
            return false;
        });
        int row = opts.containsKey("row") ? Integer.parseInt(opts.get("row")) : -1;
        try {
            run(cmd, words, opts, row, line);
        } catch (RuntimeException | IOException e) {
            out.println("  failed: " + e);
            e.printStackTrace();
        }
        if (root != null) {
            messages(root);
        }
    }

    private void run(String cmd, List<String> words, Map<String, String> opts, int row, String line) throws IOException {
        FormView top = top();
        switch (cmd) {
            case "data":
                Store.get().loadFile(new File(words.get(0)));
                break;
            case "open":
                if (opts.containsKey("from")) {
                    root = FormView.openNew(words.get(0), opts.get("from"), opts.get("app"));
                    root.print(out, null);
                    break;
                }
            case "list":
                if (opts.containsKey("org")) {
                    kd.bos.context.RequestContext.get().setOrgId(Long.parseLong(opts.get("org")));
                }
                Map<String, Object> params = new LinkedHashMap<>();
                List<QFilter> filters = new ArrayList<>();
                for (Map.Entry<String, String> o : opts.entrySet()) {
                    if (o.getKey().startsWith("param.")) {
                        params.put(o.getKey().substring(6), json(o.getValue()));
                    } else if (o.getKey().startsWith("filter.")) {
                        filters.add(new QFilter(o.getKey().substring(7), "=", json(o.getValue())));
                    }
                }
                root = FormView.open(words.get(0), words.size() > 1 ? words.get(1) : null,
                        opts.containsKey("status") ? OperationStatus.valueOf(opts.get("status")) : null, opts.get("app"), params,
                        filters);
                root.print(out, null);
                break;
            case "import":
                for (DynamicObject rec : Store.get().read(new File(words.get(1)), words.get(0))) {
                    root = FormView.importBill(words.get(0), rec);
                    root.print(out, null);
                }
                break;
            case "set":
                if (top instanceof ListView) {
                    out.println("  refused: a list is shown");
                    break;
                }
                String value = line.replaceFirst("^set\\s+\\S+\\s*", "").replaceAll("\\s+row=\\d+$", "");
                if (!top.userSetValue(words.get(0), "null".equals(value) ? null : value, row)) {
                    out.println("  refused: the value was not taken");
                }
                break;
            case "row":
                top.userRowClick(words.get(0), Integer.parseInt(words.get(1)));
                break;
            case "add":
                top.userAddRow(words.get(0));
                break;
            case "del":
                if (!top.userDeleteRow(words.get(0), words.subList(1, words.size()).stream().mapToInt(Integer::parseInt).toArray())) {
                    out.println("  refused: the row was kept");
                }
                break;
            case "click":
                top.userClick(words.get(0));
                break;
            case "link":
                top.userHyperLink(words.get(0), row);
                break;
            case "f7":
                ListView list = top.userF7(words.get(0), row);
                if (list == null) {
                    out.println("  refused: no list shown");
                } else {
                    list.print(out, null);
                }
                break;
            case "pick":
                if (top instanceof ListView) {
                    ((ListView) top).userPick(words.toArray());
                } else {
                    out.println("  refused: no list shown");
                }
                break;
            case "op":
                OperationResult result = top.userOperation(words.get(0));
                out.println(result == null ? "  cancelled" : result.isSuccess() ? "  succeeded" : "  failed");
                if (result != null && Operations.lastOption() != null && !Operations.lastOption().getVariables().isEmpty()) {
                    out.println("  options " + Operations.lastOption().getVariables());
                }
                break;
            case "answer":
                top.userAnswer("yes".equals(words.get(0)));
                break;
            case "close":
                String data = line.replaceFirst("^close\\s*", "");
                top.userClose(data.isEmpty() ? null : json(data));
                break;
            case "push":
                OperateOption option = OperateOption.create();
                opts.forEach((k, v) -> {
                    if (k.startsWith("param.")) {
                        option.setVariableValue(k.substring(6), v);
                    }
                });
                try {
                    Conversion.push(words.get(0), words.get(1), words.subList(2, words.size()), option)
                            .forEach(t -> printRecord(t, "  "));
                } catch (KDBizException e) {
                    out.println("  error: " + e.getMessage());
                }
                break;
            case "cache":
                String cached = line.replaceFirst("^cache\\s+\\S+\\s+\\S+\\s*", "");
                if ("page".equals(words.get(0))) {
                    top.getPageCache().put(words.get(1), cached);
                } else {
                    AppCaches.get(words.get(0)).put(words.get(1), cached);
                }
                break;
            case "show":
                top.print(out, words.isEmpty() ? null : words.get(0));
                break;
            case "store":
                for (DynamicObject rec : Store.get().load(words.get(0), null, "id")) {
                    if (words.size() < 2 || words.get(1).equals(String.valueOf(rec.getPkValue()))) {
                        printRecord(rec, "  ");
                    }
                }
                break;
            case "help":
                out.println(HELP);
                break;
            default:
                out.println("  unknown command; try help");
        }
    }

    private void printRecord(DynamicObject rec, String indent) {
        out.println(indent + rec.getDataEntityType().getName() + " " + FormView.fields(rec, ""));
        rec.getDataEntityType().getEntries().forEach(e -> rec.getDynamicObjectCollection(e.getName())
                .forEach(r -> printRecord(r, indent + "  ")));
    }

    /** Prints what the forms told the user since the last command, and forms newly shown. */
    private void messages(FormView view) {
        for (String m : view.getMessages()) {
            out.println("  [" + view.getFormId() + "] " + m);
        }
        view.getMessages().clear();
        for (FormView child : view.getShown()) {
            messages(child);
        }
    }

    private static Object json(String text) throws IOException {
        try {
            return new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS).readValue(text, Object.class);
        } catch (IOException e) {
            return text;
        }
    }
}

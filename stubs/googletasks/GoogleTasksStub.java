/*
 * Holds lists and their tasks in memory, each list keeping its tasks in display order. One HTTP
 * handler serves them: it checks the bearer token, parses the JSON body and the query, and runs
 * route under the object's lock, the same lock the synchronized test helpers take. Unlike the real
 * service, which pages its list replies and sends a JSON error body, every list call here returns
 * all items in one reply. Here only showDeleted, parent and previous are read from the query, and
 * errors are bare status codes.
 */
package googletasks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Stand-in for the Google Tasks service (API v1), which can't be had here: task lists and tasks
 * kept in memory with ids, positions, updated times and deleted flags, served as JSON over HTTP on
 * a loopback port under /tasks/v1/, for the calls that the app's Syncronizer makes. A call without
 * one of the accepted tokens (Authorization: Bearer TOKEN) is refused with 401.
 *
 * Run on its own: java googletasks.GoogleTasksStub PORT TOKEN... (see README.md).
 */
public class GoogleTasksStub {

    public static final String PATH = "/tasks/v1/";

    /** A list's or task's fields as the API names them; tasks of a list keep their display order. */
    private static class Item {
        final String id;
        final Map<String, String> fields = new LinkedHashMap<String, String>();
        long updated;
        boolean deleted;
        final List<Item> tasks = new ArrayList<Item>();

        Item(String id) {
            this.id = id;
        }
    }

    private final HttpServer server;
    private final Set<String> tokens;
    private final Map<String, Item> lists = new LinkedHashMap<String, Item>();
    private final String defaultListId;
    private int nextId = 1;

    public GoogleTasksStub(int port, String... tokens) throws IOException {
        this.tokens = new HashSet<String>(Arrays.asList(tokens));
        defaultListId = createList("My Tasks").id;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---------------- the data ----------------------------------

    private synchronized Item createList(String title) {
        Item list = new Item("list" + nextId++);
        list.fields.put("title", title);
        list.updated = System.currentTimeMillis();
        lists.put(list.id, list);
        return list;
    }

    private Item list(String id) {
        Item list = lists.get("@default".equals(id) ? defaultListId : id);
        return (list == null || list.deleted) ? null : list;
    }

    private static Item task(Item list, String id) {
        for (Item t : list.tasks)
            if (t.id.equals(id))
                return t;
        return null;
    }

    /**
     * Puts the task right after previous, or first among the children of parent.
     */
    private static void place(Item list, Item task, String parent, String previous) {
        list.tasks.remove(task);
        if (parent == null)
            task.fields.remove("parent");
        else
            task.fields.put("parent", parent);
        int index = 0;
        Item after = previous == null ? null : task(list, previous);
        if (after != null) {
            index = list.tasks.indexOf(after) + 1;
        } else {
            for (int i = 0; i < list.tasks.size(); i++) {
                if (eq(list.tasks.get(i).fields.get("parent"), parent)) {
                    index = i;
                    break;
                }
                index = i + 1;
            }
        }
        list.tasks.add(index, task);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** A task's position: its place among its siblings, zero-padded so that text order is that place. */
    private static String position(Item list, Item task) {
        int n = 0;
        for (Item t : list.tasks) {
            if (t == task)
                break;
            if (eq(t.fields.get("parent"), task.fields.get("parent")))
                n++;
        }
        return String.format("%020d", n);
    }

    private static void setTaskFields(Item task, JsonObject body) {
        for (String key : new String[]{"title", "notes", "due", "status"}) {
            JsonElement value = body.get(key);
            if (value == null || value.isJsonNull())
                task.fields.remove(key);
            else
                task.fields.put(key, value.getAsString());
        }
        if (!task.fields.containsKey("status"))
            task.fields.put("status", "needsAction");
        if ("completed".equals(task.fields.get("status")))
            task.fields.put("completed", time(System.currentTimeMillis()));
        else
            task.fields.remove("completed");
        task.updated = System.currentTimeMillis();
    }

    /** Deletes the task and its subtree, keeping them with the deleted flag. */
    private static void delete(Item list, Item task) {
        task.deleted = true;
        task.updated = System.currentTimeMillis();
        for (Item t : list.tasks)
            if (!t.deleted && task.id.equals(t.fields.get("parent")))
                delete(list, t);
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static JsonObject json(Item item) {
        JsonObject o = new JsonObject();
        o.addProperty("id", item.id);
        for (Map.Entry<String, String> field : item.fields.entrySet())
            o.addProperty(field.getKey(), field.getValue());
        o.addProperty("updated", time(item.updated));
        if (item.deleted)
            o.addProperty("deleted", true);
        return o;
    }

    private static JsonObject json(Item list, Item task) {
        JsonObject o = json(task);
        o.addProperty("position", position(list, task));
        return o;
    }

    // ---------------- for tests and runs: what the service holds and what a user does there -----

    /** The lists as the service returns them, each with its tasks (deleted ones too) under "tasks". */
    public synchronized JsonArray snapshot() {
        JsonArray result = new JsonArray();
        for (Item list : lists.values()) {
            if (list.deleted)
                continue;
            JsonObject o = json(list);
            JsonArray tasks = new JsonArray();
            for (Item t : list.tasks)
                tasks.add(json(list, t));
            o.add("tasks", tasks);
            result.add(o);
        }
        return result;
    }

    /** Adds a list there, as a user of the service would; returns its id. */
    public String addList(String title) {
        return createList(title).id;
    }

    /** Adds a task first in a list there, as a user of the service would; returns its id. */
    public synchronized String addTask(String listId, String title) {
        Item list = list(listId);
        Item task = new Item("task" + nextId++);
        JsonObject body = new JsonObject();
        body.addProperty("title", title);
        setTaskFields(task, body);
        place(list, task, null, null);
        return task.id;
    }

    // ---------------- HTTP ----------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        JsonObject reply = null;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                code = 401;
            } else {
                JsonObject body = null;
                if (exchange.getRequestHeaders().getFirst("Content-Type") != null) {
                    body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
                            StandardCharsets.UTF_8)).getAsJsonObject();
                }
                Map<String, String> query = new HashMap<String, String>();
                String rawQuery = exchange.getRequestURI().getRawQuery();
                if (rawQuery != null) {
                    for (String pair : rawQuery.split("&")) {
                        String[] kv = pair.split("=", 2);
                        query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                    }
                }
                String path = exchange.getRequestURI().getPath().substring(PATH.length());
                synchronized (this) {
                    reply = route(exchange.getRequestMethod(), path.split("/"), query, body);
                }
                code = reply == null ? 204 : 200;
            }
        } catch (NotFound e) {
            code = 404;
        } catch (RuntimeException e) {
            code = 400;
        }
        byte[] bytes = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        if (reply != null)
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        exchange.close();
    }

    private static class NotFound extends RuntimeException {
    }

    private static <T> T found(T item) {
        if (item == null)
            throw new NotFound();
        return item;
    }

    private JsonObject route(String method, String[] p, Map<String, String> query, JsonObject body) {
        // users/@me/lists[/{list}]
        if (p.length >= 3 && p[0].equals("users") && p[1].equals("@me") && p[2].equals("lists")) {
            if (p.length == 3 && method.equals("GET")) {
                JsonArray items = new JsonArray();
                for (Item list : lists.values())
                    if (!list.deleted)
                        items.add(json(list));
                JsonObject o = new JsonObject();
                o.addProperty("kind", "tasks#taskLists");
                o.add("items", items);
                return o;
            }
            if (p.length == 3 && method.equals("POST"))
                return json(createList(body.get("title").getAsString()));
            Item list = found(list(p[3]));
            if (method.equals("GET"))
                return json(list);
            if (method.equals("PUT")) {
                list.fields.put("title", body.get("title").getAsString());
                list.updated = System.currentTimeMillis();
                return json(list);
            }
            if (method.equals("DELETE")) {
                list.deleted = true;
                return null;
            }
        }
        // lists/{list}/tasks[/{task}[/move]]
        if (p.length >= 3 && p[0].equals("lists") && p[2].equals("tasks")) {
            Item list = found(list(p[1]));
            if (p.length == 3 && method.equals("GET")) {
                JsonArray items = new JsonArray();
                boolean showDeleted = "true".equals(query.get("showDeleted"));
                for (Item t : list.tasks)
                    if (showDeleted || !t.deleted)
                        items.add(json(list, t));
                JsonObject o = new JsonObject();
                o.addProperty("kind", "tasks#tasks");
                o.add("items", items);
                return o;
            }
            if (p.length == 3 && method.equals("POST")) {
                Item task = new Item("task" + nextId++);
                setTaskFields(task, body);
                place(list, task, query.get("parent"), query.get("previous"));
                return json(list, task);
            }
            Item task = found(task(list, p[3]));
            if (p.length == 5 && p[4].equals("move") && method.equals("POST")) {
                place(list, task, query.get("parent"), query.get("previous"));
                task.updated = System.currentTimeMillis();
                return json(list, task);
            }
            if (method.equals("PUT")) {
                setTaskFields(task, body);
                return json(list, task);
            }
            if (method.equals("DELETE")) {
                delete(list, task);
                return null;
            }
        }
        throw new NotFound();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String[] tokens = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[]{"token"};
        GoogleTasksStub stub = new GoogleTasksStub(port, tokens);
        System.out.println("Google Tasks stand-in at http://localhost:" + stub.getPort() + PATH
                + " accepting tokens " + Arrays.toString(tokens));
    }
}

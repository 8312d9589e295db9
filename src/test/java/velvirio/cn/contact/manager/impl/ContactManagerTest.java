/*
 * Runs ContactManager against an in-process HTTP server that ContactsApi fills from a JSON file,
 * with Robolectric supplying the app context, the store and the main looper. Tests log in for a
 * token, start loads, and wait for ACTION_LOADED or ACTION_RESET broadcasts that a receiver
 * collects; they then compare memory and store against rows counted from the same file. Other
 * tests call the group, department and member managers directly to check how number indexes and
 * active flags follow adds and updates, along with a parcel round trip, shutdown during a load,
 * and reads during concurrent adds.
 */
package velvirio.cn.contact.manager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.backend.ContactsApi;
import velvirio.cn.contact.dao.DaoSession;
import velvirio.cn.contact.event.ContactEventArgs;
import velvirio.cn.contact.http.ICallBack;
import velvirio.cn.contact.manager.DBManager;
import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.DispMember;
import velvirio.cn.contact.model.LocalContact;
import velvirio.cn.contact.model.OrgDept;
import velvirio.cn.contact.model.OrgMember;
import velvirio.cn.contact.model.OrgMemberAccount;
import velvirio.sc_network.RequestApi;

/** The contacts library against the contacts server stand-in (stubs/data/contacts.json). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactManagerTest {
    /**
     * Read relative to the working directory by both the server and the expected-value helpers, so
     * expectations follow the file's contents.
     */
    private static final File DATA = new File("stubs/data/contacts.json");
    private static final String HOST = "127.0.0.1";

    /**
     * Copy-on-write so that countOf and eventTypes can iterate while the receiver adds an intent.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private int port;
    private Context context;
    private ContactManager contacts;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free loopback port; a backlog of 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ContactsApi.register(server, DATA);
        server.start();
        port = server.getAddress().getPort();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(ContactEventArgs.ACTION_LOADED);
        filter.addAction(ContactEventArgs.ACTION_RESET);
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        // Each test stands for a new process, with a new app and cache dir: drop the manager and the
        // HTTP client's token store that earlier tests left in these process-wide singletons.
        Field instance = ContactManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        Field tokenStore = RequestApi.class.getDeclaredField("mCacheUtil");
        tokenStore.setAccessible(true);
        tokenStore.set(RequestApi.getInstance(), null);
        // Built after the reset, so it is a new instance bound to this test's context.
        contacts = ContactManager.getInstance(context);
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        contacts.shutdown();
    }

    @Test
    public void loadRemoteDataKeepsActiveRowsInMemoryAndAllInTheStore() throws Exception {
        login("8001");
        contacts.loadRemoteData();
        // One LOADED broadcast per kind, carrying event types 1, 2 and 3 between them.
        awaitBroadcasts(ContactEventArgs.ACTION_LOADED, 3);
        assertEquals(new TreeSet<>(Arrays.asList(1, 2, 3)), eventTypes(ContactEventArgs.ACTION_LOADED));

        // Memory holds only the rows whose isActive is 1 in the file.
        assertEquals(activeIds("dispGroups"), ids(contacts.getAllDispGroup()));
        assertEquals(activeIds("orgDepts"), ids(contacts.getAllOrgDept()));
        assertEquals(activeIds("orgMembers"), ids(contacts.getAllOrgMembers()));
        DaoSession session = DBManager.getInstance().getDaoSession();
        // The store holds every member row, inactive ones too.
        assertEquals(data().getAsJsonArray("orgMembers").size(), session.getOrgMemberDao().count());

        assertEquals(Long.valueOf(1), contacts.getDispGroupByTel(9001).getId());
        // An inactive group is not in memory but the store still answers for it.
        assertEquals(Long.valueOf(4), contacts.getDispGroupByTel(9004).getId());
        assertEquals("王强", contacts.getOrgMemberByTel("8003").getMemName());
        assertEquals(Long.valueOf(102), contacts.getOrgMemberByMobile("13800000002").getId());
        assertEquals(new TreeSet<>(Arrays.asList(101L, 102L)), ids(contacts.getOrgMembersByDeptId(2)));
        // The parent-id lookup and the org-code lookup below give the same two departments.
        assertEquals(new TreeSet<>(Arrays.asList(2L, 3L)), ids(contacts.getOrgDeptsByParentId(1)));
        // Direct children only: 001.001.001 is a level further down, 001.003 is inactive.
        assertEquals(new TreeSet<>(Arrays.asList(2L, 3L)), ids(contacts.getOrgDeptByParentOrgCode("001")));
    }

    @Test
    public void requestsAnswerFromTheServerData() throws Exception {
        login("8002");

        Reply<List<DispMember>> groupMembers = new Reply<>();
        contacts.requestDispGroupMembers(1L, null, groupMembers);
        List<String> names = new ArrayList<>();
        // success() waits up to 10 s for the callback and fails if no data came.
        for (DispMember member : groupMembers.success()) {
            names.add(member.getMemName());
        }
        // Names come back in the server's order.
        assertEquals(Arrays.asList("张伟", "李娜"), names);

        Reply<List<OrgMember>> exact = new Reply<>();
        contacts.requestOrgMembersByTel("8001", true, exact);
        assertEquals(Collections.singleton(101L), ids(exact.success()));
        Reply<List<OrgMember>> partial = new Reply<>();
        contacts.requestOrgMembersByTel("1380000000", false, partial);
        // A partial match on 1380000000 brings back four members, where the exact match on 8001
        // brings back one.
        assertEquals(new TreeSet<>(Arrays.asList(101L, 102L, 104L, 105L)), ids(partial.success()));

        Reply<OrgMember> byId = new Reply<>();
        contacts.requestOrgMemberById(103L, byId);
        assertEquals("8003", byId.success().getMemTel());
        Reply<OrgMemberAccount> account = new Reply<>();
        contacts.requestAccountIdByOrgMemberId(101L, account);
        assertEquals("8001", account.success().getAccUsername());
    }

    @Test
    public void errorsReachTheirCallbacks() throws Exception {
        // No token yet, which the login request does not need.
        contacts.init(null, HOST, port);
        Reply<String> wrongPassword = new Reply<>();
        contacts.requestLogin("8001", "wrong", wrongPassword);
        // A wrong password comes back as a refusal with code 1 through onResponseFail, not through
        // onFailure.
        assertEquals(1, wrongPassword.failCode());

        // Without a login the server refuses with its own code.
        Reply<OrgMember> noToken = new Reply<>();
        contacts.requestOrgMemberById(101L, noToken);
        // The server's 401 also goes to onResponseFail.
        assertEquals(401, noToken.failCode());

        // The port is taken and released at once, so nothing listens on it and the connection is
        // refused.
        ServerSocket socket = new ServerSocket(0);
        int deadPort = socket.getLocalPort();
        socket.close();
        contacts.init(null, HOST, deadPort);
        Reply<String> dead = new Reply<>();
        contacts.requestLogin("8001", "8001pwd", dead);
        // Only await here, since success() would fail on the missing data; the refusal arrives
        // through onFailure.
        dead.await();
        assertNotNull(dead.failure);
    }

    @Test
    public void loadLocalDataReadsStoreAndAddressBookAndClearLocalDataResets() throws Exception {
        DaoSession session = DBManager.getInstance().getDaoSession();
        // Rows are written to the store directly: one active and one inactive group, and likewise
        // for members.
        session.getDispGroupDao().insertInTx(group(1L, 9001, 1), group(2L, 9002, 0));
        session.getOrgDeptDao().insert(new OrgDept(1L, 0L, "总部", "001", 1));
        session.getOrgMemberDao().insertInTx(member(101L, "8001", null, 1), member(105L, "8005", null, 0));
        // Registers AddressBook under the contacts authority, so the manager's address-book
        // queries reach it.
        Robolectric.setupContentProvider(AddressBook.class, "com.android.contacts");

        contacts.loadLocalData();
        awaitBroadcasts(ContactEventArgs.ACTION_LOADED, 4);
        // Group 2 and member 105 have isActive 0, so only group 1, department 1 and member 101 are
        // in memory.
        assertEquals(Collections.singleton(1L), ids(contacts.getAllDispGroup()));
        assertEquals(Collections.singleton(1L), ids(contacts.getAllOrgDept()));
        assertEquals(Collections.singleton(101L), ids(contacts.getAllOrgMembers()));
        List<LocalContact> local = contacts.getAllLocalContacts();
        assertEquals(2, local.size());
        assertEquals("Alice", local.get(0).getName());
        // Alice's numbers keep the order of her rows.
        assertEquals(Arrays.asList("13900000001", "010-1234"), local.get(0).getNumbers());

        contacts.clearLocalData();
        awaitBroadcasts(ContactEventArgs.ACTION_RESET, 4);
        assertTrue(contacts.getAllOrgMembers().isEmpty() && contacts.getAllLocalContacts().isEmpty());
        // Member 105 was in the store only; with the store emptied the lookup finds nothing, as
        // the group count also shows.
        assertNull(contacts.getOrgMemberById(105L));
        assertEquals(0, session.getDispGroupDao().count());
    }

    @Test
    public void memberNumberIndexFollowsChangesAndActiveFlag() {
        OrgMemberManagerImpl members = contacts.getOrgMemberManager();
        OrgMember first = member(1L, "100", "139", 1);
        // The inactive member 2 is kept out of the tel index.
        members.batchAddSilence(Arrays.asList(first, member(2L, "200", null, 0)));
        assertSame(first, contacts.getOrgMemberByTel("100"));
        assertNull(contacts.getOrgMemberByTel("200"));

        // Changing member 1's tel from 100 to 300 drops the old key and adds the new one.
        members.batchUpdateSilence(Collections.singletonList(member(1L, "300", "139", 1)));
        assertNull(contacts.getOrgMemberByTel("100"));
        assertEquals("300", contacts.getOrgMemberByTel("300").getMemTel());
        assertEquals(Long.valueOf(1), contacts.getOrgMemberByMobile("139").getId());

        // Setting isActive to 0 in an update removes the member from memory and from both number
        // indexes.
        members.batchUpdateSilence(Collections.singletonList(member(1L, "300", "139", 0)));
        assertNull(contacts.getOrgMemberById(1L));
        assertNull(contacts.getOrgMemberByTel("300"));
        assertNull(contacts.getOrgMemberByMobile("139"));

        members.batchAddSilence(Collections.singletonList(member(3L, "400", "138", 1)));
        // Same numbers with a new name: both indexes must point at the updated object, not the one
        // first added.
        members.batchUpdateSilence(Collections.singletonList(new OrgMember(3L, 2L, "renamed", "400", "138", 1)));
        assertEquals("renamed", contacts.getOrgMemberByTel("400").getMemName());
        assertEquals("renamed", contacts.getOrgMemberByMobile("138").getMemName());
    }

    @Test
    public void groupNumberIndexSkipsZeroAndFollowsChanges() {
        DispGroupManagerImpl groups = contacts.getDispGroupManager();
        // Group 2 has number 0, so it is in memory but the number index skips it; group 3 is
        // inactive and is in neither.
        groups.batchAddSilence(Arrays.asList(group(1L, 9001, 1), group(2L, 0, 1), group(3L, 9003, 0)));
        assertEquals(new TreeSet<>(Arrays.asList(1L, 2L)), ids(contacts.getAllDispGroup()));
        assertNull(contacts.getDispGroupByTel(0));
        assertNull(contacts.getDispGroupByTel(9003));

        // Group 1 moves to 9005, while group 2 goes inactive and leaves memory.
        groups.batchUpdateSilence(Arrays.asList(group(1L, 9005, 1), group(2L, 0, 0)));
        assertNull(contacts.getDispGroupByTel(9001));
        assertEquals(Long.valueOf(1), contacts.getDispGroupByTel(9005).getId());
        assertEquals(Collections.singleton(1L), ids(contacts.getAllDispGroup()));

        groups.batchUpdateSilence(Collections.singletonList(group(1L, 9005, 0)));
        assertNull(contacts.getDispGroupByTel(9005));
    }

    @Test
    public void eventsWithoutDataKeepTheParcelAligned() {
        // Two events with no data are written back to back, then a string. Each event must read
        // exactly what it wrote, or the second event's type and the string would be read from the
        // wrong place.
        Parcel parcel = Parcel.obtain();
        new ContactEventArgs(ContactEventArgs.TYPE_DISP_GROUP).writeToParcel(parcel, 0);
        new ContactEventArgs(ContactEventArgs.TYPE_LOCAL_CONTACT).writeToParcel(parcel, 0);
        parcel.writeString("next");
        parcel.setDataPosition(0);
        assertNull(ContactEventArgs.CREATOR.createFromParcel(parcel).getData());
        assertEquals(ContactEventArgs.TYPE_LOCAL_CONTACT, ContactEventArgs.CREATOR.createFromParcel(parcel).getType());
        assertEquals("next", parcel.readString());
        parcel.recycle();
    }

    @Test
    public void managersBuiltBeforeInitLoadRemoteData() throws Exception {
        // The local load builds the managers before init has a host or token; the remote load must
        // still fill them.
        contacts.loadLocalData();
        login("8001");
        contacts.loadRemoteData();
        // The count takes in broadcasts from both loads together.
        awaitBroadcasts(ContactEventArgs.ACTION_LOADED, 6);
        assertEquals(activeIds("orgDepts"), ids(contacts.getAllOrgDept()));
    }

    @Test
    public void shutdownDuringRemoteLoadLeavesRecycledManagersEmpty() throws Exception {
        login("8001");
        DispGroupManagerImpl groups = contacts.getDispGroupManager();
        OrgMemberManagerImpl members = contacts.getOrgMemberManager();
        OrgDeptManagerImpl depts = contacts.getOrgDeptManager();
        contacts.loadRemoteData();
        // Shutdown comes right after the remote load starts, while its requests are still out.
        contacts.shutdown();
        for (int i = 0; i < 50; i++) {
            // Runs main-looper work 50 times over about half a second, so late results from the
            // load get their chance to land.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Managers taken before shutdown must stay empty even when the load's results arrive after
        // it.
        assertTrue(groups.getAllDispGroup().isEmpty());
        assertTrue(members.getAllOrgMembers().isEmpty());
        assertTrue(depts.getAllOrgDept().isEmpty());
    }

    @Test
    public void departmentLookupsWhileAnotherThreadAdds() throws Exception {
        final OrgDeptManagerImpl depts = contacts.getOrgDeptManager();
        // Adds 19998 departments one at a time, ids 2 to 19999, all under parent 1, while this
        // thread keeps running both lookups; any exception from a lookup fails the test.
        Thread writer = new Thread(() -> {
            for (long i = 2; i < 20000; i++) {
                depts.batchAddSilence(Collections.singletonList(new OrgDept(i, 1L, "d", "001." + i, 1)));
            }
        });
        writer.start();
        while (writer.isAlive()) {
            depts.getOrgDeptsByParentId(1);
            depts.getOrgDeptByParentOrgCode("001");
        }
        // Once the writer is done, every department is found.
        assertEquals(19998, depts.getOrgDeptsByParentId(1).size());
    }

    @Test
    public void departmentActiveFlagDiffersBetweenAddAndUpdate() {
        OrgDeptManagerImpl depts = contacts.getOrgDeptManager();
        // Added with isActive 2, department 1 is kept in memory, while department 2, added with 0,
        // is not.
        depts.batchAddSilence(Arrays.asList(new OrgDept(1L, 0L, "a", "001", 2), new OrgDept(2L, 0L, "b", "002", 0)));
        assertEquals(Collections.singleton(1L), ids(contacts.getAllOrgDept()));
        // An update carrying the same isActive of 2 takes department 1 out of memory.
        depts.batchUpdateSilence(Collections.singletonList(new OrgDept(1L, 0L, "a", "001", 2)));
        assertTrue(contacts.getAllOrgDept().isEmpty());
    }

    /** The device address book: Alice with two numbers, Bob with one. */
    public static class AddressBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> path = uri.getPathSegments();
            // One path segment means the list query, answered with ids 1 and 2 as one-column rows;
            // other paths carry the contact's id as their second segment.
            if (path.size() == 1) {
                MatrixCursor ids = new MatrixCursor(projection);
                ids.addRow(new Object[] {1});
                ids.addRow(new Object[] {2});
                return ids;
            }
            // Each row is a value and its MIME type, so the caller's projection must have two
            // columns; MatrixCursor rejects rows of any other width.
            MatrixCursor rows = new MatrixCursor(projection);
            // Id 1 is Alice; any other id gets Bob's rows.
            boolean alice = path.get(1).equals("1");
            rows.addRow(new Object[] {alice ? "Alice" : "Bob", "vnd.android.cursor.item/name"});
            rows.addRow(new Object[] {alice ? "13900000001" : "13900000002", "vnd.android.cursor.item/phone_v2"});
            if (alice) {
                rows.addRow(new Object[] {"010-1234", "vnd.android.cursor.item/phone_v2"});
            }
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Waits for a callback of one request, run on the HTTP client's thread. */
    private static class Reply<T> implements ICallBack<T> {
        /**
         * Whichever of the three callbacks runs counts it down, which ends await.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        T data;
        int code;
        Throwable failure;

        @Override
        public void onFailure(Throwable throwable) {
            failure = throwable;
            done.countDown();
        }

        @Override
        public void onResponseSuccess(T bean) {
            data = bean;
            done.countDown();
        }

        @Override
        public void onResponseFail(int code, String message) {
            this.code = code;
            done.countDown();
        }

        void await() throws InterruptedException {
            // Ten seconds without any callback fails the test.
            assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
        }

        T success() throws InterruptedException {
            await();
            // The message carries the fail code and the throwable, which are 0 and null if the
            // call succeeded with null data.
            assertTrue("failed: " + code + " " + failure, data != null);
            return data;
        }

        int failCode() throws InterruptedException {
            await();
            return code;
        }
    }

    /** Logs in as the given member (password: number + "pwd") and initialises with the token. */
    private void login(String member) throws Exception {
        contacts.init(null, HOST, port);
        Reply<String> login = new Reply<>();
        // The first init points the client at the server without a token; the second passes the
        // token that the login returned.
        contacts.requestLogin(member, member + "pwd", login);
        contacts.init(login.success(), HOST, port);
    }

    private void awaitBroadcasts(String action, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Broadcasts to the receiver are delivered on the main looper, so it is idled on each
        // pass; the wait fails after 10 s.
        while (countOf(action) < count) {
            assertTrue("broadcasts " + action, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private int countOf(String action) {
        int n = 0;
        for (Intent intent : broadcasts) {
            n += action.equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    private Set<Integer> eventTypes(String action) {
        Set<Integer> types = new TreeSet<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                // The event rides in the intent under EXTRA_ARGS.
                types.add(((ContactEventArgs) intent.getParcelableExtra(ContactEventArgs.EXTRA_ARGS)).getType());
            }
        }
        return types;
    }

    private static JsonObject data() throws Exception {
        try (FileReader in = new FileReader(DATA)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private static Set<Long> activeIds(String table) throws Exception {
        Set<Long> ids = new TreeSet<>();
        for (JsonElement row : data().getAsJsonArray(table)) {
            // Only rows whose isActive is exactly 1 count as active.
            if (row.getAsJsonObject().get("isActive").getAsInt() == 1) {
                ids.add(row.getAsJsonObject().get("id").getAsLong());
            }
        }
        return ids;
    }

    private static Set<Long> ids(List<?> items) {
        Set<Long> ids = new TreeSet<>();
        for (Object item : items) {
            // Anything that is not a group or a department is cast to OrgMember, so a list of
            // another type throws ClassCastException.
            ids.add(item instanceof DispGroup ? ((DispGroup) item).getId()
                    : item instanceof OrgDept ? ((OrgDept) item).getId() : ((OrgMember) item).getId());
        }
        return ids;
    }

    private static OrgMember member(Long id, String tel, String mobile, int active) {
        // Every member gets department id 2 and the name m followed by its id.
        return new OrgMember(id, 2L, "m" + id, tel, mobile, active);
    }

    private static DispGroup group(Long id, int groupNo, int active) {
        // Only id, name, group number and active flag vary; every other argument is fixed at 1.
        return new DispGroup(id, 1, "g" + id, 1, 1, groupNo, 1, active);
    }
}

package stubserver;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Everything the stand-in server's handlers share: the fixed data set, the absolute base URL
 * that replies put into links ("http://localhost:{port}") and the start time, and the per-user
 * state: each account (seeded from a copy of data.users, so that changes stay in memory) and the
 * session tokens handed out at sign-in.
 */
public final class ServerState {

    public final DataSet data;
    public final String baseUrl;
    public final long startedAt;
    /** Hits on the ad server's audit URLs, by "{action} {adId}", e.g. "click 9001". */
    public final Map<String, Integer> adAudits = new ConcurrentHashMap<String, Integer>();

    /** Accounts by lower-case user name. */
    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    /** The account of each session token. */
    private final Map<String, Account> sessions = new ConcurrentHashMap<String, Account>();
    /** The last user id handed out, and the last number of a device added to an account. */
    private int lastUserId, lastDeviceNumber = 9000;

    /** One user's account: its id and its own copy of the user's data, devices and favourites. */
    public static final class Account {
        public final String userId;
        public final DataSet.User user;

        Account(String userId, DataSet.User user) {
            this.userId = userId;
            this.user = user;
        }
    }

    public ServerState(DataSet data, String baseUrl) {
        this.data = data;
        this.baseUrl = baseUrl;
        this.startedAt = System.currentTimeMillis();
        lastUserId = 1000;
        for (DataSet.User u : data.users) {
            DataSet.User copy = Reply.JSON.convertValue(u, DataSet.User.class);
            accounts.put(u.userName.toLowerCase(), new Account(String.valueOf(++lastUserId), copy));
        }
    }

    /** The account with this user name (any case), or null. */
    public Account account(String userName) {
        return userName == null ? null : accounts.get(userName.toLowerCase());
    }

    public Collection<Account> accounts() {
        return accounts.values();
    }

    /** The account with this e-mail address (any case), or null. */
    public Account accountByEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.user.email.equalsIgnoreCase(email)) return a;
        }
        return null;
    }

    /**
     * Signs a user of provider msoId in: a new session token when the user name and password
     * match an account of that provider, else null.
     */
    public String signIn(String userName, String password, String msoId) {
        Account a = account(userName);
        if (a == null || !a.user.password.equals(password) || !a.user.msoId.equals(msoId)) return null;
        String token = UUID.randomUUID().toString();
        sessions.put(token, a);
        return token;
    }

    /** The account signed in with this token, or null. */
    public Account session(String token) {
        return token == null ? null : sessions.get(token);
    }

    /**
     * Opens an account for a new user whose user name and e-mail address no account uses yet, and
     * signs it in: its session token, or null when either is taken.
     */
    public synchronized String addAccount(DataSet.User user) {
        if (account(user.userName) != null || accountByEmail(user.email) != null) return null;
        accounts.put(user.userName.toLowerCase(), new Account(String.valueOf(++lastUserId), user));
        return signIn(user.userName, user.password, user.msoId);
    }

    /** A number no device added while the server runs has had yet. */
    public synchronized int nextDeviceNumber() {
        return ++lastDeviceNumber;
    }

    /** Counts one hit on an ad audit URL and returns the new count. */
    public synchronized int countAdAudit(String action, String adId) {
        String key = action.toLowerCase() + " " + adId;
        int n = (adAudits.containsKey(key) ? adAudits.get(key) : 0) + 1;
        adAudits.put(key, n);
        return n;
    }
}

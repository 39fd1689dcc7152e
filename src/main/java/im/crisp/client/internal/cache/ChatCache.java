package im.crisp.client.internal.cache;

import android.content.Context;

import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Sender;
import im.crisp.client.internal.events.MessageNotifier;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.utils.DateUtils;
import im.crisp.client.internal.utils.MessageUtils;
import im.crisp.client.internal.utils.ModelObjectInputStream;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;

import com.jakewharton.disklrucache.DiskLruCache;
import serialization.DeserializationException;

/**
 * Provides caching and persistence capabilities for e.g. the local chat
 * transcript.
 */
public final class ChatCache {
    private final static int cacheVersion = 2;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    private final static int maxCacheSize = 10 * 1024 * 1024;
    private final static String cacheDirPath = "/im.crisp.client/cache/data";

    private static ChatCache instance;
    private DiskLruCache cacheStore;

    /**
     * Entry keys join a prefix and a suffix with '_'. Settings, session, token and the
     * notification preference use the lowercased website id. Notification status, message ids and
     * pending ids use the session id, messages and uploads use their own id, and "website" and
     * "notification_token" have no suffix.
     */
    private static final String uploadKey = "upload";
    private static final char keySeparator = '_';
    private static final String websiteKey = "website";
    private static final String settingsKey = "settings";
    private static final String sessionKey = "session";
    private static final String tokenKey = "token";
    private static final String notificationEnabledKey = "notification_enabled";
    private static final String notificationStatusKey = "notification_status";
    private static final String notificationTokenKey = "notification_token";
    private static final String messagesKey = "messages";
    private static final String messagesPendingKey = "messages_pending";
    private static final String messageKey = "message";

    private String website;
    private String websiteLowerCase;
    private SettingsEvent settings;
    private SessionJoinedEvent session;
    private String token;
    private Boolean notificationEnabled;
    private CrispNotificationClient.Status notificationStatus;
    private String notificationToken;
    /**
     * messageIds and messages are parallel lists in ascending date order. pendingMessageIds and
     * pendingMessages are parallel in the order they were added.
     */
    private ArrayList<Long> messageIds;
    private ArrayList<ChatMessage> messages;
    private ArrayList<Long> pendingMessageIds;
    private ArrayList<ChatMessage> pendingMessages;
    private String pendingUploadId = null;

    private ChatCache(final Context context) {
        File cacheDir = context.getCacheDir();
        try {
            // cacheDirPath starts with '/', so it is appended directly to the canonical path of
            // the app cache directory.
            String path = cacheDir.getCanonicalPath() + cacheDirPath;
            cacheStore = DiskLruCache.open(new File(path), cacheVersion, 1, maxCacheSize);
            // When no website id is stored yet, the unscoped "settings" entry is migrated under
            // its website id. setWebsite already calls reload, and restoreFromSettings reloads once
            // the session is moved, which is why this path returns without reloading again.
            if (getWebsite() == null) {
                SettingsEvent settings = loadStoredSettings();
                if (settings != null) {
                    restoreFromSettings(settings);
                    return;
                }
            }
            reload();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void reload() {
        loadNotificationEnabled(true);
        loadNotificationToken(true);
        loadSettings(true);
        loadToken(true);

        // The session must be loaded before notification status and message ids, because their
        // keys use the session id. Without a session, empty lists and NONE are assigned so that
        // later calls can use the lists without null checks.
        SessionJoinedEvent session = loadSession(true);
        if (session != null) {
            loadNotificationStatus(true);
            // loadMessageIds also loads the messages and then the pending ids and pending
            // messages, in that order, because each list is built from the ids loaded before it.
            loadMessageIds(true);
        }
        else {
            notificationStatus = CrispNotificationClient.Status.NONE;
            messageIds = new ArrayList<>(0);
            messages = new ArrayList<>(0);
            pendingMessageIds = new ArrayList<>(0);
            pendingMessages = new ArrayList<>(0);
        }

        // pendingUploadId is held only in memory. Clearing here removes the upload entry for the
        // previous website before switching.
        clearPendingUpload();
    }

    /**
     * Returns the chat cache instance.
     *
     * @param context an Android context used to open the application cache.
     * @return a shared chat cache instance.
     */
    public static ChatCache getInstance(final Context context) {
        // The context is used only for the first call; later calls return the existing instance
        // and ignore it.
        if (instance == null) {
            instance = new ChatCache(context);
        }
        return instance;
    }

    /**
     * Returns the chat cache instance.
     *
     * @return a shared chat cache instance or null if none is available yet.
     */
    public static ChatCache getCachedInstance() {
        return instance;
    }

    /**
     * Removes a cache entry; an entry that is already gone counts as removed, and one that is
     * still there afterwards (being edited) does not.
     */
    private boolean removeEntry(final String key) throws IOException {
        if (cacheStore.remove(key)) {
            return true;
        }
        try (DiskLruCache.Snapshot snapshot = cacheStore.get(key)) {
            return snapshot == null;
        }
    }

    // Manage website

    /**
     * Returns the current website id.
     *
     * @return an association id used for caching.
     */
    public synchronized String getWebsite() {
        if (website == null) {
            try {
                DiskLruCache.Snapshot page = cacheStore.get(websiteKey);
                if (page != null) {
                    ObjectInputStream inputStream = new ObjectInputStream(page.getInputStream(0));
                    website = (String)inputStream.readObject();
                    inputStream.close();
                    // Keys use the lowercased id with Locale.ROOT, so ids differing only in case
                    // share entries. Example: "AbC" reads "settings_abc". A stored id is read only
                    // once; a missing or unreadable one is retried on every call.
                    websiteLowerCase = website.toLowerCase(Locale.ROOT);
                }
                else {
                    website = null;
                    websiteLowerCase = null;
                }
            }
            catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                website = null;
                websiteLowerCase = null;
            }
        }

        return website;
    }

    private boolean saveWebsite(final String website) {
        try {
            DiskLruCache.Editor file = cacheStore.edit(websiteKey);
            if (file != null) {
                ObjectOutputStream outputStream = new ObjectOutputStream(file.newOutputStream(0));
                outputStream.writeObject(website);
                outputStream.close();
                file.commit();
                return true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sets the current website id.
     *
     * @param website an association id used for caching.
     * @return true if the id changed and was successfully saved.
     */
    public synchronized boolean setWebsite(final String website) {
        // A null website throws here. Saving and reload only happen when the id actually changes,
        // and reload re-reads every website- and session-scoped value under the new suffix.
        if (!website.equals(this.website) && saveWebsite(website)) {
            this.website = website;
            websiteLowerCase = website.toLowerCase(Locale.ROOT);
            reload();
            return true;
        }
        return false;
    }

    // Manage settings

    /**
     * Returns the cached settings.
     *
     * @param reload true to reload from disk, otherwise use memory cache.
     * @return a settings event representation received from the server-side API.
     */
    public synchronized SettingsEvent loadSettings(boolean reload) {
        if (settings == null || reload) {
            try {
                // The key is "settings_" plus the lowercased website id. Before a website is
                // known, string concatenation makes the suffix the text "null".
                DiskLruCache.Snapshot page = cacheStore.get(settingsKey + keySeparator + websiteLowerCase);
                if (page != null) {
                    ModelObjectInputStream inputStream = new ModelObjectInputStream(page.getInputStream(0));
                    settings = (SettingsEvent)inputStream.readObject();
                    inputStream.close();
                }
                else {
                    settings = null;
                }
            }
            catch (IOException | ClassNotFoundException | DeserializationException e) {
                e.printStackTrace();
                settings = null;
            }
        }

        return settings;
    }

    /**
     * Returns the cached settings.
     *
     * @return a settings event representation received from the server-side API.
     */
    public synchronized SettingsEvent getSettings() {
        return loadSettings(false);
    }

    /**
     * Returns cached settings ignoring the current website id.
     *
     * @return a settings event representation received from the server-side API.
     */
    public synchronized SettingsEvent loadStoredSettings() {
        try {
            // This reads the unscoped "settings" key, which is not tied to any website. The
            // constructor uses it when no website id is stored.
            DiskLruCache.Snapshot page = cacheStore.get(settingsKey);
            if (page != null) {
                ModelObjectInputStream inputStream = new ModelObjectInputStream(page.getInputStream(0));
                SettingsEvent settings = (SettingsEvent)inputStream.readObject();
                inputStream.close();
                return settings;
            }
        }
        catch (IOException | ClassNotFoundException | DeserializationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Saves the provided settings to disk.
     *
     * @param settings a settings event representation received from the server-side API.
     * @return true if settings were successfully saved.
     */
    public synchronized boolean saveSettings(final SettingsEvent settings) {
        try {
            DiskLruCache.Editor file = cacheStore.edit(settingsKey + keySeparator + websiteLowerCase);
            if (file != null) {
                ObjectOutputStream outputStream = new ObjectOutputStream(file.newOutputStream(0));
                outputStream.writeObject(settings);
                outputStream.close();
                file.commit();
                this.settings = settings;
                return true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * setWebsite must succeed first, so that websiteLowerCase is set before saveSettings and
     * saveSession build their scoped keys. If the website id is unchanged, setWebsite returns
     * false and nothing is copied. The unscoped entries are left on disk.
     */
    private void restoreFromSettings(final SettingsEvent settings) {
        // Moves the unscoped settings and session under the website's keys
        if (setWebsite(settings.getWebsiteId())) {
            if (saveSettings(settings)) {
                SessionJoinedEvent session = loadStoredSession();
                if (session != null) {
                    saveSession(session);
                    // The transcript is keyed by session id; read it for the moved session
                    reload();
                }
            }
        }
    }

    // Manage session

    /**
     * Returns the current session.
     *
     * @param reload true to reload from disk, otherwise use memory cache.
     * @return a session event snapshot received from the server-side API.
     */
    public synchronized SessionJoinedEvent loadSession(boolean reload) {
        if (session == null || reload) {
            try {
                DiskLruCache.Snapshot page = cacheStore.get(sessionKey + keySeparator + websiteLowerCase);
                if (page != null) {
                    ModelObjectInputStream inputStream = new ModelObjectInputStream(page.getInputStream(0));
                    session = (SessionJoinedEvent)inputStream.readObject();
                    inputStream.close();
                }
                else {
                    session = null;
                }
            }
            catch (IOException | ClassNotFoundException | DeserializationException e) {
                e.printStackTrace();
                session = null;
            }
        }

        return session;
    }

    /**
     * Returns the current session.
     *
     * @return a session event snapshot received from the server-side API.
     */
    public synchronized SessionJoinedEvent getSession() {
        return loadSession(false);
    }

    /**
     * Returns the current session ignoring the current website.
     *
     * @return a session event snapshot received from the server-side API.
     */
    public synchronized SessionJoinedEvent loadStoredSession() {
        try {
            DiskLruCache.Snapshot page = cacheStore.get(sessionKey);
            if (page != null) {
                ModelObjectInputStream inputStream = new ModelObjectInputStream(page.getInputStream(0));
                SessionJoinedEvent session = (SessionJoinedEvent)inputStream.readObject();
                inputStream.close();
                return session;
            }
        }
        catch (IOException | ClassNotFoundException | DeserializationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gets the session stored for the given website id.
     *
     * @param websiteId a website id as used in the session key.
     * @return a session instance or null if none could be found.
     */
    public synchronized SessionJoinedEvent loadSessionById(final String websiteId) {
        try {
            // The id is used exactly as given and is not lowercased. It matches entries written by
            // saveSession only when the caller passes the lowercased website id.
            DiskLruCache.Snapshot page = cacheStore.get(sessionKey + keySeparator + websiteId);
            if (page != null) {
                ModelObjectInputStream inputStream = new ModelObjectInputStream(page.getInputStream(0));
                SessionJoinedEvent session = (SessionJoinedEvent)inputStream.readObject();
                inputStream.close();
                return session;
            }
        }
        catch (IOException | ClassNotFoundException | DeserializationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Saves the provided session to disk.
     *
     * @param session a session event snapshot received from the server-side API.
     * @return true if the session was successfully saved.
     */
    public synchronized boolean saveSession(final SessionJoinedEvent session) {
        try {
            DiskLruCache.Editor file = cacheStore.edit(sessionKey + keySeparator + websiteLowerCase);
            if (file != null) {
                ObjectOutputStream outputStream = new ObjectOutputStream(file.newOutputStream(0));
                outputStream.writeObject(session);
                outputStream.close();
                file.commit();
                this.session = session;
                return true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes the current session.
     *
     * @return true if the session was successfully cleared, or false if it could not be removed.
     */
    public synchronized boolean clearSession() {
        // With no current session there is nothing to clear, so the method reports success without
        // touching the disk.
        if (session == null) {
            return true;
        }

        try {
            // The steps must run in this order while session is still set, because the message,
            // pending and notification keys are built from session.getSessionId(). The session key
            // is removed last. If any step fails, the later ones are skipped, the session stays in
            // memory, and the method returns false.
            if (clearMessages() && clearPendingUpload() && clearNotificationStatus() && removeEntry(sessionKey + keySeparator + websiteLowerCase)) {
                session = null;
                return true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    // Manage session token

    /**
     * Gets the session token.
     *
     * @param reload true to reload from disk, otherwise use memory cache.
     * @return a session auth token.
     */
    public synchronized String loadToken(boolean reload) {
        if (token == null || reload) {
            try {
                DiskLruCache.Snapshot page = cacheStore.get(tokenKey + keySeparator + websiteLowerCase);
                if (page == null) {
                    token = null;
                }
                else {
                    ObjectInputStream inputStream = new ObjectInputStream(page.getInputStream(0));
                    token = (String)inputStream.readObject();
                    inputStream.close();
                }
            }
            catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                token = null;
            }
        }

        return token;
    }

    /**
     * Gets the session token.
     *
     * @return a session auth token.
     */
    public synchronized String getToken() {
        return loadToken(false);
    }

    /**
     * Saves the session token.
     *
     * @param token Auth token to save, or null to remove it.
     * @return true if the token was successfully saved or removed.
     */
    public synchronized boolean setToken(final String token) {
        try {
            if (token == null) {
                // A null token removes the entry. When remove reports false, the in-memory token
                // is left unchanged.
                if (removeEntry(tokenKey + keySeparator + websiteLowerCase)) {
                    this.token = null;
                    return true;
                }
                return false;
            }

            DiskLruCache.Editor file = cacheStore.edit(tokenKey + keySeparator + websiteLowerCase);
            if (file != null) {
                ObjectOutputStream outputStream = new ObjectOutputStream(file.newOutputStream(0));
                outputStream.writeObject(token);
                outputStream.close();
                file.commit();
                this.token = token;
                return true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Manage notification preference

    /**
     * Check if push notifications are enabled.
     *
     * @param reload true to reload from disk, otherwise use memory cache.
     * @return Whether push notifications are enabled.
     */
    private synchronized boolean loadNotificationEnabled(final boolean reload) {
        if (notificationEnabled == null || reload) {
            try {
                DiskLruCache.Snapshot page = cacheStore.get(notificationEnabledKey + keySeparator + websiteLowerCase);
                if (page != null) {
                    ObjectInputStream inputStream = new ObjectInputStream(page.getInputStream(0));
                    Boolean enabled = (Boolean)inputStream.readObject();
                    inputStream.close();
                    // The unboxing call runs before the field is assigned, so a stored null leaves
                    // notificationEnabled null and the result false, instead of caching a null.
                    enabled.booleanValue(); // Throws when the stored value is null
                    notificationEnabled = enabled;
                }
                else {
                    notificationEnabled = null;
                }
            }
            catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                notificationEnabled = null;
            }
        }
        // A missing or unreadable preference reads as disabled.
        return notificationEnabled != null && notificationEnabled;
    }

    /**
     * Check if push notifications are enabled.
     *
     * @return Whether push notifications are enabled.
     */
    public synchronized boolean isNotificationEnabled() {
        return loadNotificationEnabled(false);
    }

    /**
     * Enable or disable push notification preference.
     *
     * @param enabled Whether push notifications are enabled.
     * @return true if the preference was successfully updated.
     */
    public synchronized boolean setNotificationEnabled(boolean enabled) {
        if (saveNotificationEnabled(enabled)) {
            notificationEnabled = enabled;
            return true;
        }
        return false;
    }

    private boolean saveNotificationEnabled(boolean enabled) {
        try {
            DiskLruCache.Editor file = cacheStore.edit(notificationEnabledKey + keySeparator + websiteLowerCase);
            if (file != null) {
                ObjectOutputStream outputStream = new ObjectOutputStream(file.newOutputStream(0));
                outputStream.writeObject(enabled);
                outputStream.close();
                file.commit();
                return true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Manage notification status

    /**
     * Gets current push notification status.
     *
     * @param reload true to reload from disk, otherwise use memory cache.
     * @return a notification status enum value.
     */
    private synchronized CrispNotificationClient.Status loadNotificationStatus(final boolean reload) {
        if (notificationStatus == null || reload) {
            try {
                // The key is scoped to the session id, so reading from disk requires a current
                // session. reload only calls this method when a session exists.
                DiskLruCache.Snapshot page = cacheStore.get(notificationStatusKey + keySeparator + session.getSessionId());
                if (page != null) {
                    ObjectInputStream inputStream = new ObjectInputStream(page.getInputStream(0));
                    notificationStatus = (CrispNotificationClient.Status)inputStream.readObject(); // (Optional) Can be null
                    inputStream.close();
                }
                else {
                    // A missing entry maps to NONE, whereas a stored value may still be null, as
                    // noted below.
                    notificationStatus = CrispNotificationClient.Status.NONE;
                }
            }
            catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                notificationStatus = CrispNotificationClient.Status.NONE;
            }
        }
        return notificationStatus;
    }

    /**
     * Gets current push notification status.
     *
     * @return a notification status enum value.
     */
    public synchronized CrispNotificationClient.Status getNotificationStatus() {
        return loadNotificationStatus(false);
    }

    /**
     * Sets the push notification status.
     *
     * @param status a notification status enum value.
     * @return true if status was successfully saved.
     */
    public synchronized boolean setNotificationStatus(final CrispNotificationClient.Status status) {
        if (saveNotificationStatus(status)) {
            notificationStatus = status;
            return true;
        }
        return false;
    }

    /**
     * Clears the push notification status.
     *
     * @return true if status was successfully cleared, or false if it could not be updated.
     */
    private boolean clearNotificationStatus() {
        if (notificationStatus == null) {
            return true;
        }

        try {
            if (removeEntry(notificationStatusKey + keySeparator + session.getSessionId())) {
                // Resetting to null makes the next getNotificationStatus read from disk again.
                notificationStatus = null;
                return true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    private boolean saveNotificationStatus(final CrispNotificationClient.Status status) {
        try {
            DiskLruCache.Editor file = cacheStore.edit(notificationStatusKey + keySeparator + session.getSessionId());
            if (file != null) {
                ObjectOutputStream outputStream = new ObjectOutputStream(file.newOutputStream(0));
                outputStream.writeObject(status);
                outputStream.close();
                file.commit();
                return true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Manage notification address

    /**
     * Gets the notification device token.
     *
     * @param reload true to reload from disk, otherwise use memory cache.
     * @return a notification address (push token in most case).
     */
    public synchronized String loadNotificationToken(final boolean reload) {
        if (notificationToken == null || reload) {
            try {
                // The push token key has no website or session suffix. The token is therefore
                // shared across websites and survives setWebsite.
                DiskLruCache.Snapshot page = cacheStore.get(notificationTokenKey);
                if (page != null) {
                    ObjectInputStream inputStream = new ObjectInputStream(page.getInputStream(0));
                    notificationToken = (String)inputStream.readObject();
                    inputStream.close();
                }
                else {
                    notificationToken = null;
                }
            }
            catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                notificationToken = null;
            }
        }

        return notificationToken;
    }

    /**
     * Gets the notification device token.
     *
     * @return a notification address (push token in most case).
     */
    public synchronized String getNotificationToken() {
        return loadNotificationToken(false);
    }

    /**
     * Saves the notification address.
     *
     * @param address notification token or device address.
     * @return true if the address was successfully saved.
     */
    public synchronized boolean setNotificationToken(final String address) {
        if (saveNotificationToken(address)) {
            notificationToken = address;
            return true;
        }
        return false;
    }

    private boolean saveNotificationToken(final String address) {
        try {
            DiskLruCache.Editor file = cacheStore.edit(notificationTokenKey);
            if (file != null) {
                ObjectOutputStream outputStream = new ObjectOutputStream(file.newOutputStream(0));
                outputStream.writeObject(address);
                outputStream.close();
                file.commit();
                return true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Manage messages

    private boolean clearMessageIds() {
        if (messageIds.isEmpty()) {
            return true;
        }

        try {
            if (removeEntry(messagesKey + keySeparator + session.getSessionId())) {
                messageIds = new ArrayList<>(0);
                return true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    private ArrayList<Long> loadMessageIds(boolean reload) {
        // Do not throw when resolving message ids
        if (messageIds == null || reload) {
            try {
                ArrayList<Long> messageIds;
                DiskLruCache.Snapshot page = cacheStore.get(messagesKey + keySeparator + session.getSessionId());
                if (page != null) {
                    ObjectInputStream inputStream = new ObjectInputStream(page.getInputStream(0));
                    // The stored list is copied into an ArrayList so it can be changed in memory.
                    // The cast to List<Long> is unchecked.
                    messageIds = new ArrayList<>((List<Long>)inputStream.readObject());
                    inputStream.close();
                }
                else {
                    messageIds = new ArrayList<>(0);
                }
                this.messageIds = messageIds;
            }
            catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                // A failed read leaves an empty transcript id list, and the messages are still
                // rebuilt from it below.
                messageIds = new ArrayList<>(0);
            }

            loadMessages(reload);
            loadPendingMessageIds(reload);
        }

        return messageIds;
    }

    private ArrayList<Long> getMessageIds() {
        return loadMessageIds(false);
    }

    /**
     * Adds a message to the local transcript.
     *
     * @param message a chat message instance to be pushed.
     * @return true if the message was successfully added.
     */
    public synchronized boolean addMessage(final ChatMessage message) {
        long messageId = message.getId();
        if (containsMessageId(messageId)) {
            return false;
        }

        // Sort the latest message array by date in ascending order
        ArrayList<ChatMessage> messages = new ArrayList<>(this.messages);
        messages.add(message);
        // Collections.sort is stable, and the new message was appended last, so it lands after any
        // existing messages with an equal timestamp. Example: with timestamps [10, 20, 20], a new
        // message at 20 gets position 3.
        Collections.sort(messages, (a, b) -> compareByDate(a, b));
        // Because messageIds and messages are parallel lists, this position is also the index at
        // which the id is inserted, on disk and in memory.
        int position = messages.indexOf(message);

        Sender from = message.getFrom();
        boolean fromOperator = message.isFromOperator();
        ChatMessage prevMsg = null;
        boolean prevUpdated = false;

        // Message id -10003 takes no part in grouping. It neither joins the previous message nor
        // gets a group start. For every other id, getFrom() must be non-null.
        if (messageId != -10003L) {
            // Group with the previous message when both come from the same sender
            String curSenderId = from.getUserId();
            prevMsg = position > 0 ? messages.get(position - 1) : null;
            Sender prevFrom = (prevMsg != null) ? prevMsg.getFrom() : null;
            String prevSenderId = (prevFrom != null) ? prevFrom.getUserId() : null;
            // Grouping compares the sender user ids of neighbours in date order. When two messages
            // share a user id, the earlier one stops ending its group and is rewritten to disk;
            // otherwise the new message starts a group.
            if (prevMsg != null && Objects.equals(curSenderId, prevSenderId)) {
                prevMsg.setGroupEnd(false);
                prevUpdated = updateMessage(prevMsg, false);
            } else {
                message.setGroupStart(true);
            }
        }

        // Writes happen in a fixed order: the message file, then the id list on disk, then the
        // pending id list on disk for non-operator messages. The in-memory lists are only touched
        // once those writes succeed.
        if (saveMessage(message) && insertMessageId(messageId, position)) {
            // A non-operator message whose id is already pending makes addPendingMessageId return
            // false, so addMessage then returns false.
            if (fromOperator || addPendingMessageId(messageId)) {
                messageIds.add(position, messageId);
                if (!fromOperator) {
                    pendingMessageIds.add(messageId);
                    pendingMessages.add(message);
                }

                // The in-memory transcript is inserted at the same index as messageIds so that the
                // two lists stay aligned.
                this.messages.add(position, message);
                // Notify that the previous message was updated
                if (prevUpdated)
                    MessageNotifier.getInstance().notifyMessageUpdated(prevMsg);

                return true;
            }
        }

        return false;
    }

    private static int compareByDate(final ChatMessage a, final ChatMessage b) {
        // The sign of the difference is returned instead of casting it to int. Millisecond gaps
        // can exceed the int range: a gap of 3,000,000,000 ms cast to int is -1,294,967,296, which
        // would reverse the order.
        long dt = a.getTimestamp().getTime() - b.getTimestamp().getTime();
        return dt > 0 ? +1 : (dt < 0 ? -1 : 0);
    }

    /**
     * Updates a message through the local transcript.
     *
     * @param message a chat message instance to be pushed.
     * @param requireKnown true to require the message to be already known.
     * @return true if the message was successfully updated.
     */
    public synchronized boolean updateMessage(final ChatMessage message, final boolean requireKnown) {
        long messageId = message.getId();
        if (requireKnown && !containsMessageId(messageId)) {
            return false;
        }

        if (saveMessage(message)) {
            // The replacement keeps the existing index and does not re-sort, even if the timestamp
            // changed. With requireKnown false, the caller must ensure the id is already known, or
            // set receives index -1 and throws after the file was written.
            int position = messageIds.indexOf(messageId);
            messages.set(position, message);

            return true;
        }

        return false;
    }

    /**
     * Updates a message and optionally registers it as pending.
     *
     * @param message a chat message instance to be pushed.
     * @param requireKnown true to require the message to be already known.
     * @param markPending true to add the message to the pending messages.
     * @return true if the message was successfully saved.
     */
    public synchronized boolean updatePendingMessage(final ChatMessage message, final boolean requireKnown, final boolean markPending) {
        if (!markPending) {
            return updateMessage(message, requireKnown);
        }

        long messageId = message.getId();
        if (requireKnown && !containsMessageId(messageId)) {
            return false;
        }

        // Only the file is written here; the in-memory transcript entry is not replaced. The
        // result is true even if the id was already pending, in which case the pending list keeps
        // the instance it already held.
        if (saveMessage(message)) {
            if (addPendingMessageId(messageId)) {
                pendingMessageIds.add(messageId);
                pendingMessages.add(message);
            }
            return true;
        }

        return false;
    }

    private boolean clearPendingMessageIds() {
        if (pendingMessageIds.isEmpty()) {
            return true;
        }

        try {
            if (removeEntry(messagesPendingKey + keySeparator + session.getSessionId())) {
                pendingMessageIds = new ArrayList<>(0);
                return true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    private ArrayList<Long> loadPendingMessageIds(boolean reload) {
        // Do not throw when resolving message ids
        if (pendingMessageIds == null || reload) {
            try {
                ArrayList<Long> pendingMessageIds;
                DiskLruCache.Snapshot page = cacheStore.get(messagesPendingKey + keySeparator + session.getSessionId());
                if (page != null) {
                    ObjectInputStream inputStream = new ObjectInputStream(page.getInputStream(0));
                    pendingMessageIds = new ArrayList<>((List<Long>)inputStream.readObject());
                    inputStream.close();
                }
                else {
                    pendingMessageIds = new ArrayList<>(0);
                }
                this.pendingMessageIds = pendingMessageIds;
            }
            catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                pendingMessageIds = new ArrayList<>(0);
            }

            loadPendingMessages(reload);
        }

        return pendingMessageIds;
    }

    private ArrayList<Long> getPendingMessageIds() {
        return loadPendingMessageIds(false);
    }

    private boolean clearMessages() {
        // The early exit checks the message lists, not the id lists.
        if (messages.isEmpty() && pendingMessages.isEmpty()) {
            return true;
        }

        // The ids are copied first because the clear methods replace the fields. The message files
        // are deleted only after both id lists are gone from disk. Failures to delete individual
        // files are ignored.
        ArrayList<Long> messageIds = new ArrayList<>(this.messageIds);
        ArrayList<Long> pendingMessageIds = new ArrayList<>(this.pendingMessageIds);

        boolean success = clearMessageIds() && clearPendingMessageIds();

        if (success) {
            messages = new ArrayList<>(0);
            for (Long messageId : messageIds) {
                removeMessageFile(messageId);
            }

            pendingMessages = new ArrayList<>(0);
            for (Long messageId : pendingMessageIds) {
                removeMessageFile(messageId);
            }
        }

        return success;
    }

    private ChatMessage loadMessage(long messageId) {
        // Do not throw when resolving single messages
        try {
            // Message files are keyed by message id alone, not by session. Example: "message_42".
            DiskLruCache.Snapshot page = cacheStore.get(messageKey + keySeparator + messageId);
            if (page != null) {
                ModelObjectInputStream inputStream = new ModelObjectInputStream(page.getInputStream(0));
                ChatMessage message = (ChatMessage)inputStream.readObject();
                inputStream.close();
                return message;
            }
        }
        catch (IOException | ClassNotFoundException | DeserializationException e) {
            e.printStackTrace();
        }

        return null;
    }

    private boolean removeMessageFile(long messageId) {
        try {
            return removeEntry(messageKey + keySeparator + messageId);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Gets a specific message instance.
     *
     * @param messageId unique ID of the message to be returned
     * @return a chat message instance with a matching message id.
     */
    public synchronized ChatMessage getMessage(final long messageId) {
        return findMessage(messageId);
    }

    private ChatMessage findMessage(final long messageId) {
        if (!containsMessageId(messageId)) {
            return null;
        }

        // This lookup relies on messageIds and messages being parallel lists, so the id's index
        // also locates the message.
        int position = messageIds.indexOf(messageId);
        return messages.get(position);
    }

    /**
     * Gets a list of message instances.
     *
     * @param reload true to reload from disk, otherwise use memory cache.
     * @return a chat message list matching the request messages instances.
     */
    public synchronized ArrayList<ChatMessage> loadMessages(boolean reload) {
        // Do not throw when resolving messages
        if (messages == null || reload) {
            // messages is rebuilt from messageIds, in the same order, and must be loaded only
            // after them.
            messages = new ArrayList<>(messageIds.size());
            Iterator<Long> iterator = messageIds.listIterator();
            while(iterator.hasNext()) {
                Long messageId = iterator.next();
                ChatMessage message = loadMessage(messageId);
                if (message != null) {
                    messages.add(message);
                }
                else {
                    // An id whose message file is missing or unreadable is dropped from messageIds
                    // in memory only. This keeps the two lists aligned; the id list on disk is not
                    // rewritten.
                    iterator.remove();
                }
            }
        }
        return messages;
    }

    /**
     * Gets a list of message instances.
     *
     * @return a chat message list matching the request messages instances.
     */
    public synchronized ArrayList<ChatMessage> getMessages() {
        return loadMessages(false);
    }

    /**
     * Gets a list of pending message instances.
     *
     * @param reload true to reload from disk, otherwise use memory cache.
     * @return the pending chat messages.
     */
    public synchronized ArrayList<ChatMessage> loadPendingMessages(boolean reload) {
        // Do not throw when resolving messages
        if (pendingMessages == null || reload) {
            pendingMessages = new ArrayList<>(pendingMessageIds.size());
            Iterator<Long> iterator = pendingMessageIds.listIterator();
            while(iterator.hasNext()) {
                Long messageId = iterator.next();
                ChatMessage message = loadMessage(messageId);
                if (message != null) {
                    pendingMessages.add(message);
                }
                else {
                    // Same rule as loadMessages: an unreadable pending message drops its id from
                    // pendingMessageIds in memory only.
                    iterator.remove();
                }
            }
        }
        return pendingMessages;
    }

    /**
     * Gets a list of pending message instances.
     *
     * @return the pending chat messages.
     */
    public synchronized ArrayList<ChatMessage> getPendingMessages() {
        return loadPendingMessages(false);
    }

    /**
     * Gets the first message whose content is deliverable, skipping message id -10002.
     *
     * @return the first matching message in transcript, or null.
     */
    public synchronized ChatMessage findFirstDeliverable() {
        ArrayList<ChatMessage> messages = new ArrayList<>(this.messages);

        for (final ChatMessage message : messages) {
            // Message id -10002 is never returned as the first deliverable message.
            if (message.getId() != -10002) {
                if (message.getContent().isDeliverable()) {
                    return message;
                }
            }
        }

        return null;
    }

    /**
     * Marks the given messages as read.
     *
     * @param messageIds unique IDs of messages, corresponding to items in "messages" payload.
     * @return true if all messages were successfully updated.
     */
    public synchronized boolean markMessagesRead(final List<Long> messageIds) {
        boolean success = true;
        for (long id : messageIds) {
            ChatMessage message = findMessage(id);
            if (message != null) {
                boolean wasFlagged = message.isFlagged();
                message.setRead(true);
                message.setReadMarker(wasFlagged);
                // A failed save lowers the overall result but does not stop the remaining ids.
                // Unknown ids are skipped and do not count as failures.
                if (!updateMessage(message, false)) {
                    success = false;
                    continue;
                }

                if (wasFlagged) {
                    int index = this.messageIds.indexOf(id);
                    // When a flagged message is read, it takes the read marker, and every earlier
                    // flagged message loses its marker. Example: flagged messages at indexes 2 and
                    // 5 with the marker on 2; reading 5 moves the marker to 5 and clears 2.
                    ArrayList<ChatMessage> subMessages = new ArrayList<>(messages.subList(0, index)); // Only messages before this one
                    Collections.reverse(subMessages); // Newest messages first

                    ArrayList<ChatMessage> unmarkedMessages = new ArrayList<>(0);
                    for (final ChatMessage msg : subMessages) {
                        if (msg.isFlagged() && msg.hasReadMarker()) {
                            msg.setReadMarker(false);
                            unmarkedMessages.add(msg);
                        }
                    }

                    for (final ChatMessage msg : unmarkedMessages) {
                        // A listener is notified only for messages whose change was saved.
                        if (updateMessage(msg, false)) {
                            MessageNotifier.getInstance().notifyMessageUpdated(msg);
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * Helper method that returns messages for consecutive IDs.
     *
     * @param messageIds unique IDs of messages, corresponding to items in "messages" payload.
     * @return a list of matching message instances; unknown IDs are skipped.
     */
    public synchronized List<ChatMessage> getMessagesByIds(final List<Long> messageIds) {
        List<ChatMessage> messages = new ArrayList<>(messageIds.size());
        for (long messageId : messageIds) {
            ChatMessage message = findMessage(messageId);
            if (message != null) {
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * Helper method that checks whether a message ID is known.
     *
     * @param messageId an unique ID of a chat message
     * @return true if the message ID is in the transcript
     */
    public synchronized boolean containsMessageId(final long messageId) {
        // This is a linear scan over the transcript ids.
        return messageIds.contains(messageId);
    }

    /**
     * Helper method that checks whether a message ID is pending.
     *
     * @param messageId an unique ID of a chat message
     * @return true if the message ID is among the pending messages
     */
    public synchronized boolean containsPendingMessageId(final long messageId) {
        return pendingMessageIds.contains(messageId);
    }

    private boolean addPendingMessageId(final long messageId) {
        // The work is done on a copy, so the in-memory pending list only changes once the caller
        // sees the save succeed. A duplicate id returns false without writing.
        ArrayList<Long> pendingIds = new ArrayList<>(pendingMessageIds);
        if (pendingIds.contains(messageId)) {
            return false;
        }
        pendingIds.add(messageId);
        return savePendingMessageIds(pendingIds);
    }

    private boolean removePendingMessageId(final long messageId) {
        ArrayList<Long> pendingIds = new ArrayList<>(pendingMessageIds);
        // Because messageId is a primitive long, it cannot widen to int, so it is boxed and
        // remove(Object) is chosen. This removes the matching id, not the element at that index.
        return pendingIds.remove(messageId) && savePendingMessageIds(pendingIds);
    }

    private boolean insertMessageId(long messageId, int where) {
        ArrayList<Long> ids = new ArrayList<>(messageIds);
        // where must be between 0 and the current size. The whole list is rewritten on disk each
        // time.
        ids.add(where, messageId);
        return saveMessageIds(ids);
    }

    private boolean removeMessageId(final long messageId) {
        ArrayList<Long> ids = new ArrayList<>(messageIds);
        // As in removePendingMessageId, the long argument selects remove(Object), so the id value
        // is removed and not a position. The call returns false when the id is absent, and then
        // nothing is written.
        return ids.remove(messageId) && saveMessageIds(ids);
    }

    private boolean saveMessage(ChatMessage message) {
        try {
            DiskLruCache.Editor file = cacheStore.edit(messageKey + keySeparator + message.getId());
            if (file != null) {
                ObjectOutputStream outStream = new ObjectOutputStream(file.newOutputStream(0));
                outStream.writeObject(message);
                outStream.close();
                file.commit();
                return true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean saveMessageIds(ArrayList<Long> ids) {
        try {
            DiskLruCache.Editor file = cacheStore.edit(messagesKey + keySeparator + session.getSessionId());
            if (file != null) {
                ObjectOutputStream outputStream = new ObjectOutputStream(file.newOutputStream(0));
                outputStream.writeObject(ids);
                outputStream.close();
                file.commit();
                return true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean savePendingMessageIds(ArrayList<Long> ids) {
        try {
            DiskLruCache.Editor file = cacheStore.edit(messagesPendingKey + keySeparator + session.getSessionId());
            if (file != null) {
                ObjectOutputStream outputStream = new ObjectOutputStream(file.newOutputStream(0));
                outputStream.writeObject(ids);
                outputStream.close();
                file.commit();
                return true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Gets the local messages that are not read.
     *
     * @return a list of local chat messages
     */
    public synchronized List<ChatMessage> getUnreadLocalMessages() {
        ArrayList<ChatMessage> messages = new ArrayList<>(this.messages);
        ArrayList<ChatMessage> localMessages = new ArrayList<>(messages.size());

        for (final ChatMessage message : messages) {
            // Only messages whose origin type is LOCAL and which are not yet read are returned.
            if (message.getOrigin().getType() == ChatMessage.Origin.Type.LOCAL && !MessageUtils.isRead(message)) {
                localMessages.add(message);
            }
        }

        return localMessages;
    }

    // Manage uploads

    /**
     * Helper method that returns file messages from current user session.
     *
     * @return a list of file messages
     */
    public ArrayList<FileContent> getFileMessages() {
        ArrayList<ChatMessage> messages = new ArrayList<>(getMessages());
        ArrayList<FileContent> files = new ArrayList<>(messages.size());

        for (final ChatMessage message : messages) {
            if (message.isFile()) {
                files.add((FileContent)message.getContent());
            }
        }

        return files;
    }

    /**
     * Helper method that returns the current pending upload.
     *
     * @return the pending upload event or null
     */
    public synchronized BucketUrlUploadGenerateEvent getPendingUpload() {
        // Only the upload id is kept in memory; the event itself is read from disk on every call.
        if (pendingUploadId == null) {
            return null;
        }

        try {
            DiskLruCache.Snapshot page = cacheStore.get(uploadKey + keySeparator + pendingUploadId);
            if (page != null) {
                ModelObjectInputStream inputStream = new ModelObjectInputStream(page.getInputStream(0));
                BucketUrlUploadGenerateEvent pendingUpload = (BucketUrlUploadGenerateEvent)inputStream.readObject();
                inputStream.close();
                return pendingUpload;
            }
            // A missing or unreadable entry forgets the id, which allows setPendingUpload to
            // register a new upload.
            pendingUploadId = null;
        }
        catch (IOException | ClassNotFoundException | DeserializationException e) {
            e.printStackTrace();
            pendingUploadId = null;
        }
        return null;
    }

    /**
     * Registers a new upload as pending.
     *
     * @param pendingUpload an upload request event.
     * @return true on success.
     */
    public synchronized boolean setPendingUpload(BucketUrlUploadGenerateEvent pendingUpload) {
        // At most one upload can be pending; a second one is refused until the first is cleared.
        if (pendingUploadId != null) {
            return false;
        }
        if (saveUpload(pendingUpload)) {
            pendingUploadId = pendingUpload.getId();
            return true;
        }
        return false;
    }

    /**
     * Removes the current pending upload.
     *
     * @return true if the upload was successfully cleared.
     */
    public synchronized boolean clearPendingUpload() {
        if (pendingUploadId == null) {
            return true;
        }

        try {
            if (removeEntry(uploadKey + keySeparator + pendingUploadId)) {
                pendingUploadId = null;
                return true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Attaches a bucket URL to a request/upload.
     *
     * @param pendingUpload an upload request event.
     * @param uploadUrl the bucket URL to attach.
     * @return true on success.
     */
    public synchronized boolean attachUploadUrl(BucketUrlUploadGenerateEvent pendingUpload, URL uploadUrl) {
        BucketUrlUploadGenerateEvent pending = getPendingUpload();
        if (pending == null || !pendingUpload.getId().equals(pending.getId())) {
            return false;
        }
        // The URL is set on the freshly read copy, not on the argument, and that copy is what gets
        // saved.
        pending.setUrl(uploadUrl);
        return saveUpload(pending);
    }

    private boolean saveUpload(BucketUrlUploadGenerateEvent upload) {
        try {
            DiskLruCache.Editor file = cacheStore.edit(uploadKey + keySeparator + upload.getId());
            if (file != null) {
                ObjectOutputStream outputStream = new ObjectOutputStream(file.newOutputStream(0));
                outputStream.writeObject(upload);
                outputStream.close();
                file.commit();
                return true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Confirms a message through the local transcript.
     *
     * @param confirmedMessage a chat message instance to be confirmed.
     * @param acknowledged true when the message was acknowledged, which also removes it from the
     *                     pending messages; false when it failed.
     * @return the updated message, or null if it could not be confirmed.
     */
    public synchronized ChatMessage confirmMessage(final ChatMessage confirmedMessage, final boolean acknowledged) {
        long messageId = confirmedMessage.getId();
        final ChatMessage message = getMessage(messageId);
        if (message == null) {
            return null;
        }

        // Apply changes after checking instance
        message.setPending(false);
        // An acknowledged message is confirmed as not failed and dropped from the pending lists. A
        // failed one is marked failed and left pending.
        message.setFailed(!acknowledged);

        // Because of short-circuiting, the pending id is only removed on disk after the message
        // itself was saved. A failed message skips that removal entirely.
        if (!updateMessage(message, false) || acknowledged && !removePendingMessageId(messageId)) {
            return null;
        }

        if (acknowledged) {
            // pendingMessageIds and pendingMessages are parallel, so the same index removes both
            // entries. This index-based remove takes an int, unlike removePendingMessageId.
            int position = pendingMessageIds.indexOf(messageId);
            if (position > -1) {
                pendingMessageIds.remove(position);
                pendingMessages.remove(position);
            }
        }

        return message;
    }

    /**
     * Removes a message through the local transcript.
     *
     * @param messageId an unique message ID.
     * @return true if the message was successfully removed.
     */
    public synchronized boolean removeMessage(long messageId) {
        if (!containsMessageId(messageId)) {
            return false;
        }

        // The id list on disk is updated first. The file removal result is ignored, and the
        // in-memory lists drop the same index to stay aligned.
        if (removeMessageId(messageId)) {
            removeMessageFile(messageId);
            int position = messageIds.indexOf(messageId);
            if (position > -1) {
                messageIds.remove(position);
                messages.remove(position);
            }
            return true;
        }

        return false;
    }

    /**
     * Check whether there is a message from an operator that is not read.
     *
     * @return Whether there is a unread message.
     */
    public synchronized boolean hasUnreadMessage() {
        ArrayList<ChatMessage> messages = new ArrayList<>(this.messages);
        for (final ChatMessage message : messages) {
            // Only operator messages count as unread.
            if (message.isFromOperator() && !MessageUtils.isRead(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether any message is flagged.
     *
     * @return Whether a flagged message exists.
     */
    public synchronized boolean hasFlaggedMessage() {
        ArrayList<ChatMessage> messages = new ArrayList<>(this.messages);
        for (final ChatMessage message : messages) {
            if (message.isFlagged()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups messages by day.
     *
     * @return Messages keyed by the date of the first message of each day.
     */
    public TreeMap<Date, ArrayList<ChatMessage>> getMessagesByDate() {
        TreeMap<Date, ArrayList<ChatMessage>> dateMessagesMap = new TreeMap<>();
        Date dayStart = null;
        ArrayList<ChatMessage> dayMessages = null;
        for (ChatMessage message : new ArrayList<>(getMessages())) {
            Date date = message.getTimestamp();
            // The transcript is sorted by date, so days form consecutive runs. Each run is keyed
            // by its first message's timestamp, not midnight. Example: 09:00 and 17:00 on one day,
            // then 08:00 the next, give the keys 09:00 and 08:00.
            if (dayStart == null) {
                dayMessages = new ArrayList<>(Collections.singletonList(message));
                dayStart = date;
            } else if (DateUtils.isSameDay(dayStart, date)) {
                dayMessages.add(message);
            } else {
                dateMessagesMap.put(dayStart, dayMessages);
                dayMessages = new ArrayList<>(Collections.singletonList(message));
                dayStart = date;
            }
        }
        // The last run is never stored inside the loop, so it is added here. An empty transcript
        // returns an empty map.
        if (dayStart != null && !dateMessagesMap.containsKey(dayStart)) {
            dateMessagesMap.put(dayStart, dayMessages);
        }

        return dateMessagesMap;
    }
}

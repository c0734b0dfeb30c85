package com.fenrolio.app.stream;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.libtorrent4j.AddTorrentParams;
import org.libtorrent4j.FileStorage;
import org.libtorrent4j.Priority;
import org.libtorrent4j.SessionHandle;
import org.libtorrent4j.SessionManager;
import org.libtorrent4j.SessionParams;
import org.libtorrent4j.SettingsPack;
import org.libtorrent4j.Sha1Hash;
import org.libtorrent4j.TorrentFlags;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.TorrentInfo;
import org.libtorrent4j.TorrentStatus;
import org.libtorrent4j.swig.error_code;
import org.libtorrent4j.swig.settings_pack;
import org.libtorrent4j.swig.torrent_flags_t;
import org.libtorrent4j.swig.torrent_handle;

/**
 * Embedded BitTorrent engine (libtorrent4j) that exposes torrent files as streams which block
 * until the needed pieces are verified.
 *
 *  • One {@link SessionManager} per process, created lazily and never torn down. A disk state
 *    file restores its DHT state across process restarts.
 *  • Torrents are added with no file wanted, so only metadata is fetched until {@link #choose}
 *    picks the main video file, sets its priorities and piece deadlines, and pauses other
 *    sessions that have no file selected.
 *  • Closed sessions have their files deleted; the download directory is wiped at startup.
 */
public final class TorrentEngine {

    private static final String TAG = "SocoTorrent";
    private static final long MB = 1024L * 1024L;
    /** Disk floor we keep free when committing to a file — measured from usable space, not assumed. */
    private static final long DISK_RESERVE = 1536L * MB;
    /** Grace before a session nobody uses is torn down. */
    private static final long CLOSE_GRACE_MS = 45_000L;
    /** More files than any torrent the app opens holds; sizes the "no file wanted" priorities. */
    private static final int MAX_FILES = 10_000;

    private static final Pattern VIDEO = Pattern.compile(
            "\\.(mp4|m4v|mkv|webm|avi|mov|wmv|flv|mpg|mpeg|ogv|ts|m2ts|divx|xvid)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern SUBTITLE = Pattern.compile("\\.(srt|vtt|ass|ssa|sub)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern JUNK = Pattern.compile(
            "(^|[/\\\\])(sample|trailer|extras?|featurettes?|bonus|behind.the.scenes)([/\\\\]|[-_. ]|$)",
            Pattern.CASE_INSENSITIVE);

    // Background pieces: wanted but never stealing bandwidth/disk priority from the stream.
    private static final Priority BACKGROUND = Priority.LOW;

    private static volatile TorrentEngine instance;

    private volatile SessionManager manager;
    private final File root;
    private final File stateFile;
    /**
     * A single thread, so state saves, closes and directory wipes never run at the same time.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Object startLock = new Object();

    public static TorrentEngine get(Context context) {
        TorrentEngine engine = instance;
        if (engine == null) {
            synchronized (TorrentEngine.class) {
                engine = instance;
                if (engine == null) {
                    // Only the application context is kept, so the singleton never holds a
                    // shorter-lived context.
                    engine = new TorrentEngine(context.getApplicationContext());
                    instance = engine;
                }
            }
        }
        return engine;
    }

    private TorrentEngine(Context context) {
        // Downloads live in app cache and are wiped on every start.
        this.root = new File(context.getCacheDir(), "torrents");
        // The state file is in the files directory, outside root, so the startup wipe keeps it.
        this.stateFile = new File(context.getFilesDir(), "libtorrent.state");
        deleteRecursive(root);
        root.mkdirs();
    }

    /**
     * Lazily create (once per process) and return the singleton session.
     */
    public SessionManager manager() {
        SessionManager local = manager;
        if (local != null) return local;
        synchronized (startLock) {
            // Checked again under the lock so that only one caller builds the session.
            if (manager != null) return manager;

            SettingsPack sp = new SettingsPack();
            sp.setBoolean(settings_pack.bool_types.enable_dht.swigValue(), true);
            sp.setBoolean(settings_pack.bool_types.enable_lsd.swigValue(), true);
            sp.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), true);
            sp.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), true);
            sp.setBoolean(settings_pack.bool_types.enable_outgoing_utp.swigValue(), true);
            sp.setBoolean(settings_pack.bool_types.enable_incoming_utp.swigValue(), true);
            sp.setBoolean(settings_pack.bool_types.announce_to_all_trackers.swigValue(), true);
            sp.setBoolean(settings_pack.bool_types.announce_to_all_tiers.swigValue(), true);
            // DHT bootstrap nodes.
            sp.setString(settings_pack.string_types.dht_bootstrap_nodes.swigValue(),
                    "dht.libtorrent.org:25401,router.bittorrent.com:6881,router.utorrent.com:6881,"
                            + "dht.transmissionbt.com:6881,dht.aelitis.com:6881");
            sp.setString(settings_pack.string_types.listen_interfaces.swigValue(),
                    "0.0.0.0:6881,[::]:6881");
            sp.setInteger(settings_pack.int_types.max_retry_port_bind.swigValue(), 50);
            // Connect to peers quickly and keep the connections we get.
            sp.setInteger(settings_pack.int_types.connection_speed.swigValue(), 150);
            sp.setInteger(settings_pack.int_types.torrent_connect_boost.swigValue(), 80);
            sp.setInteger(settings_pack.int_types.peer_connect_timeout.swigValue(), 7);
            sp.setBoolean(settings_pack.bool_types.close_redundant_connections.swigValue(), false);
            // Stream start matters more than rarest-first purity: take whatever is available.
            sp.setInteger(settings_pack.int_types.initial_picker_threshold.swigValue(), 0);
            // Retry and give up on unresponsive peers quickly.
            sp.setInteger(settings_pack.int_types.min_reconnect_time.swigValue(), 5);
            sp.setInteger(settings_pack.int_types.max_failcount.swigValue(), 5);
            sp.setInteger(settings_pack.int_types.request_timeout.swigValue(), 20);
            // Modest connection budget to keep CPU cheap, but enough active slots for diversity.
            sp.connectionsLimit(200);
            sp.activeDownloads(8);
            sp.activeSeeds(4);
            sp.activeLimit(16);

            SessionParams params = loadState();
            params.setSettings(sp);
            // Use POSIX disk I/O.
            params.setPosixDiskIO();

            SessionManager created = new SessionManager(false);
            created.start(params);
            manager = created;
            Log.i(TAG, "libtorrent started" + (stateFile.exists() ? " (warm DHT)" : ""));
            // The first save comes after 60 s, then every 120 s after each save ends. It shares
            // the single scheduler thread with grace closes and directory wipes.
            scheduler.scheduleWithFixedDelay(this::saveState, 60, 120, TimeUnit.SECONDS);
            return created;
        }
    }

    private SessionParams loadState() {
        // An empty file counts as no saved state.
        if (stateFile.isFile() && stateFile.length() > 0) {
            try {
                byte[] bytes = Files.readAllBytes(stateFile.toPath());
                return new SessionParams(bytes);
            } catch (Throwable t) {
                Log.w(TAG, "saved state unreadable, starting cold: " + t);
                // An unreadable state file is deleted, so later starts do not hit it again.
                stateFile.delete();
            }
        }
        return new SessionParams();
    }

    private void saveState() {
        SessionManager sm = manager;
        if (sm == null) return;
        try {
            byte[] bytes = sm.saveState();
            // An empty snapshot is not written, so a good state file is never replaced by nothing.
            if (bytes == null || bytes.length == 0) return;
            File tmp = new File(stateFile.getPath() + ".tmp");
            Files.write(tmp.toPath(), bytes);
            // Same-filesystem rename: an atomic swap, so a crash mid-save never leaves a
            // truncated state file behind.
            tmp.renameTo(stateFile);
        } catch (Throwable t) {
            Log.w(TAG, "could not save state: " + t);
        }
    }

    // ────────────────────────── open / select ──────────────────────────

    /**
     * Add (or reuse) the torrent, wait for metadata, then select {@code fileIndex} (or the main
     * video file) and resume it. Call from a worker thread.
     */
    public Opened open(String magnet, int fileIndex, long timeoutMs) throws Exception {
        Opened probed = probe(magnet, timeoutMs);
        return choose(probed.infoHash, fileIndex);
    }

    /**
     * Add the torrent and wait for its metadata. No file is wanted yet, so no payload downloads
     * until {@link #choose}. On timeout or interruption the torrent is closed.
     */
    public Opened probe(String magnet, long timeoutMs) throws Exception {
        Session session = add(magnet);
        TorrentHandle th = session.handle;
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            while (!th.status().hasMetadata()) {
                if (System.currentTimeMillis() > deadline) {
                    throw new java.util.concurrent.TimeoutException("No metadata in time");
                }
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                Thread.sleep(150);
            }
        } catch (Exception e) {
            // This also removes a session that add() returned for an already open torrent. A
            // timeout here closes it for every user.
            closeNow(session.infoHash);
            throw e;
        }
        // If another torrent is streaming, keep this unselected one paused.
        if (session.fileIndex < 0 && streamingOther(session)) {
            th.pause();
        }
        return describe(session, -1, false);
    }

    private boolean streamingOther(Session self) {
        for (Session s : sessions.values()) {
            if (s != self && s.fileIndex >= 0 && s.handle.isValid()
                    && !s.handle.getFlags().and_(TorrentFlags.PAUSED).non_zero()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Select {@code fileIndex} (or the main movie if negative), lay the head/tail/sequential
     * priority strategy, and resume transfer. Valid only for a metadata-ready session.
     */
    public Opened choose(String infoHash, int fileIndex) throws IOException {
        Session session = session(infoHash);
        if (session == null || !session.handle.isValid() || !session.handle.status().hasMetadata()) {
            throw new IOException("Torrent is not open");
        }
        cancelClose(session);
        session.lastUsed = System.currentTimeMillis();
        session.handle.resume();
        // Pause other metadata-ready sessions that have no file selected.
        for (Session other : sessions.values()) {
            // Sessions still fetching metadata keep running; only metadata-ready unselected ones
            // are paused.
            if (other != session && other.fileIndex < 0 && other.handle.isValid()
                    && other.handle.status().hasMetadata()) {
                other.handle.pause();
            }
        }
        return describe(session, fileIndex, true);
    }

    public Opened peek(String infoHash, int fileIndex) throws IOException {
        Session session = session(infoHash);
        if (session == null || !session.handle.isValid() || !session.handle.status().hasMetadata()) {
            throw new IOException("Torrent is not open");
        }
        return describe(session, fileIndex, false);
    }

    /** Connected-peer count; 0 for unknown or invalid handles. */
    public int peers(String infoHash) {
        Session session = session(infoHash);
        return session != null && session.handle.isValid() ? session.handle.status().numPeers() : 0;
    }

    private Opened describe(Session session, int fileIndex, boolean select) {
        TorrentInfo info = session.handle.torrentFile();
        FileStorage fs = info.files();
        List<FileEntry> files = new ArrayList<>(fs.numFiles());
        for (int i = 0; i < fs.numFiles(); i++) {
            // Pad files are left out, but indices keep libtorrent's numbering, so they match
            // priorities and the file storage.
            if (fs.padFileAt(i)) continue;
            files.add(new FileEntry(i, fs.fileName(i), fs.filePath(i), fs.fileSize(i)));
        }
        FileEntry primary = pick(files, fileIndex);
        List<FileEntry> subtitles = new ArrayList<>();
        for (FileEntry f : files) if (f.subtitle) subtitles.add(f);

        if (select && primary != null) select(session, info, primary, subtitles);

        return new Opened(session.infoHash, info.name(), files, primary, subtitles, info.pieceLength());
    }

    /**
     * Synchronized so two opens of the same magnet cannot both reach add_torrent.
     */
    private synchronized Session add(String magnet) throws IOException {
        SessionManager sm = manager();
        AddTorrentParams params = AddTorrentParams.parseMagnetUri(magnet);
        Sha1Hash hash = params.getInfoHashes().getBest();
        // The lowercase hex is the map key. session() lowercases its argument to match.
        String infoHash = hash.toHex().toLowerCase(Locale.US);

        Session existing = sessions.get(infoHash);
        // A stored session whose handle is no longer valid falls through and is replaced by a
        // fresh add.
        if (existing != null && existing.handle.isValid()) {
            cancelClose(existing);
            existing.lastUsed = System.currentTimeMillis();
            existing.handle.resume();
            return existing;
        }

        File dir = new File(root, infoHash);
        dir.mkdirs();
        // One directory per info hash, which closeNow later deletes whole.
        params.setSavePath(dir.getAbsolutePath());
        // Not auto-managed, not paused, and no file wanted until one is chosen: only metadata
        // is fetched.
        torrent_flags_t flags = params.getFlags()
                .and_(TorrentFlags.AUTO_MANAGED.inv())
                .and_(TorrentFlags.PAUSED.inv());
        params.setFlags(flags);
        // Every file starts at IGNORE (entries past the torrent's file count are ignored).
        params.filePriorities(Priority.array(Priority.IGNORE, MAX_FILES));
        // Per-torrent connection cap.
        params.setMaxConnections(90);

        error_code ec = new error_code();
        torrent_handle raw = sm.swig().add_torrent(params.swig(), ec);
        if (ec.value() != 0 || raw == null || !raw.is_valid()) {
            throw new IOException("Could not add torrent: " + ec.message());
        }
        Session session = new Session(infoHash, new TorrentHandle(raw), dir);
        sessions.put(infoHash, session);
        cancelClose(session);
        session.lastUsed = System.currentTimeMillis();
        session.handle.resume();
        return session;
    }

    /**
     * Choose the file to hand the player. A requested index is used if it is a video file.
     * Otherwise take the largest video outside sample/extras names; a 2 GB sample file must not
     * mask the movie.
     */
    private static FileEntry pick(List<FileEntry> files, int requested) {
        if (requested >= 0) {
            // A requested index is honoured only if it names a video file; otherwise the
            // largest-file rules apply.
            for (FileEntry f : files) if (f.index == requested && f.video) return f;
        }
        FileEntry best = null;
        for (FileEntry f : files) {
            // JUNK needs the word at the path start or after a slash. "Extras/clip.mkv" is
            // skipped, but "Movie.Sample.mkv" is not.
            if (!f.video || JUNK.matcher(f.path).find()) continue;
            if (best == null || f.length > best.length) best = f;
        }
        if (best != null) return best;
        // No "clean" video: take the largest file, and only if it is a video.
        for (FileEntry f : files) if (best == null || f.length > best.length) best = f;
        // Example: a 3 GB .iso beside a 50 MB "sample.mkv" gives null, because the largest file is
        // not a video.
        return best != null && best.video ? best : null;
    }

    private void select(Session session, TorrentInfo info, FileEntry primary, List<FileEntry> subtitles) {
        TorrentHandle th = session.handle;
        // Nothing is redone for the same file. fileIndex is set before priorities are applied, so
        // a concurrent call for the same file returns at once.
        if (session.fileIndex == primary.index) return; // already laid out for this file

        session.fileIndex = primary.index;
        // Example: 3 GB usable and a 2 GB file leave 1 GB, which is below the 1.5 GB reserve, so
        // lowDisk is true. Here lowDisk is only logged and reported in stats.
        session.lowDisk = !fits(primary.length);

        // Every file starts at IGNORE, including those not listed in files, such as pad files.
        // After this only the primary and the given subtitles are wanted.
        Priority[] priorities = Priority.array(Priority.IGNORE, info.numFiles());
        priorities[primary.index] = BACKGROUND;
        for (FileEntry s : subtitles) priorities[s.index] = BACKGROUND;
        th.prioritizeFiles(priorities);
        th.setFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD);
        // Wait until the file priority is applied before raising individual pieces.
        awaitFilePriority(th, primary.index, BACKGROUND, 10_000);

        FileStorage fs = info.files();
        int pieceLength = info.pieceLength();
        long offset = fs.fileOffset(primary.index);
        // Example: a file at offset 10 MB, 5 MB long, with 4 MB pieces, gives first = 2 and last =
        // (15 MB - 1) / 4 MB = 3.
        int first = (int) (offset / pieceLength);
        int last = (int) ((offset + primary.length - 1) / pieceLength);

        // Deadlines + top priority on head, then tail (MP4 may need a trailing moov) pieces,
        // staggered so they are serviced in order.
        int headEnd = Math.min(last, first + piecesFor(2 * MB, pieceLength) - 1);
        // Each end covers ceil(2 MB / pieceLength) pieces, clamped to the file. That is 8 pieces
        // with 256 KiB pieces and 1 piece with 4 MB pieces.
        int tailStart = Math.max(first, last - piecesFor(2 * MB, pieceLength) + 1);
        for (int p = first; p <= headEnd; p++) urgent(th, p, deadline(first, p, 300));
        // Tail deadlines sit 600 ms behind the head's, so the two interleave. With 4-piece ends,
        // the head gets 0, 300, 600 and 900 ms and the tail gets 600, 900, 1200 and 1500 ms. A
        // small file can have head and tail overlap, and then its pieces get both calls.
        for (int p = tailStart; p <= last; p++) urgent(th, p, deadline(tailStart, p, 300) + 600);

        Log.i(TAG, "selected file " + primary.index + " \"" + primary.name + "\" "
                + primary.length / MB + "MB, pieces " + first + "-" + last
                + (session.lowDisk ? " (tight on space)" : ""));
    }

    /** Wait until the handle reports the expected file priority, or the timeout passes. */
    private static void awaitFilePriority(TorrentHandle th, int index, Priority expected, long timeoutMs) {
        // On timeout this only logs, and the piece priorities are raised anyway.
        long until = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < until) {
            if (th.filePriority(index) == expected) return;
            // Keeps the interrupt flag set for the caller and stops waiting.
            try { Thread.sleep(15); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        Log.w(TAG, "file priority not applied in " + timeoutMs + " ms");
    }

    private static int piecesFor(long bytes, int pieceLength) {
        // Ceiling division with a floor of 1 piece. For example, 6 MB with 4 MB pieces is 2, and 1
        // byte is 1.
        return (int) Math.max(1, (bytes + pieceLength - 1) / pieceLength);
    }

    /** Would committing {@code bytes} more to the cache directory stay above the disk reserve? */
    public boolean fits(long bytes) {
        // The result can go negative and then compares as false. With 4 GB usable and 2 GB asked,
        // 2 GB is left, which is at least 1.5 GB, so it fits.
        return root.getUsableSpace() - bytes >= DISK_RESERVE;
    }

    private static void urgent(TorrentHandle th, int piece, int deadlineMs) {
        // Pieces already had keep their priority and get no deadline.
        if (th.havePiece(piece)) return;
        th.piecePriority(piece, Priority.TOP_PRIORITY);
        th.setPieceDeadline(piece, deadlineMs);
    }

    private static int deadline(int from, int piece, int stepMs) {
        return (piece - from) * stepMs;
    }

    // ────────────────────────── serving bytes ──────────────────────────

    public Session session(String infoHash) {
        return infoHash == null ? null : sessions.get(infoHash.toLowerCase(Locale.US));
    }

    /** Resolve a file of an open torrent to an entry, or null if there is none. */
    public FileEntry file(Session session, int index) {
        TorrentInfo info = session.handle.torrentFile();
        if (info == null) return null;
        FileStorage fs = info.files();
        // Out-of-range indices and pad files both give null.
        if (index < 0 || index >= fs.numFiles() || fs.padFileAt(index)) return null;
        return new FileEntry(index, fs.fileName(index), fs.filePath(index), fs.fileSize(index));
    }

    /**
     * An InputStream over [start, endInclusive] of the given file that waits for pieces as needed.
     * Asking for a different video file re-selects it.
     */
    public InputStream openRange(Session session, int fileIndex, long start, long endInclusive)
            throws IOException {
        TorrentInfo info = session.handle.torrentFile();
        if (info == null) throw new IOException("No metadata");
        FileStorage fs = info.files();
        if (session.fileIndex != fileIndex) {
            // Only a different video file changes the selection; other files (subtitles etc.)
            // must not take it away from the video in play.
            if (VIDEO.matcher(fs.fileName(fileIndex)).find()) {
                // This re-select passes no subtitles, so afterwards every file but the new video
                // is IGNORE. Other files read through a stream still download, because awaitPiece
                // raises their pieces itself.
                select(session, info,
                        new FileEntry(fileIndex, fs.fileName(fileIndex), fs.filePath(fileIndex), fs.fileSize(fileIndex)),
                        new ArrayList<>());
            }
        }
        session.lastUsed = System.currentTimeMillis();
        cancelClose(session);
        File file = new File(session.handle.savePath(), fs.filePath(fileIndex));
        // endInclusive + 1 turns the range into the exclusive end the stream uses.
        return new PieceStream(session, info, fs.fileOffset(fileIndex), file, start, endInclusive + 1);
    }

    /** Status snapshot, or null if the torrent is not open. */
    public Stats stats(String infoHash) {
        Session session = session(infoHash);
        if (session == null || !session.handle.isValid()) return null;
        session.lastUsed = System.currentTimeMillis();
        TorrentStatus st = session.handle.status();
        Stats result = new Stats();
        result.infoHash = session.infoHash;
        // The status is queried without the name flag, so its name is always empty.
        result.name = session.handle.getName();
        result.progress = st.progress();
        result.downloaded = st.totalDone();
        result.uploaded = st.totalUpload();
        result.downloadSpeed = st.downloadPayloadRate();
        result.uploadSpeed = st.uploadPayloadRate();
        result.numPeers = st.numPeers();
        result.numSeeds = st.numSeeds();
        // With no file selected nothing is wanted, so this stays 0 until a file is chosen.
        result.length = st.totalWanted();
        result.ready = st.hasMetadata();
        result.lowDisk = session.lowDisk;
        result.received = st.totalPayloadDownload();
        result.failed = st.totalFailedBytes();
        result.error = st.errorCode() != null && st.errorCode().isError()
                ? st.errorCode().getMessage() : null;
        return result;
    }

    /** Piece/peer snapshot for diagnosing stuck streams. */
    public org.json.JSONObject debug(String infoHash) throws org.json.JSONException {
        Session session = session(infoHash);
        org.json.JSONObject out = new org.json.JSONObject();
        if (session == null || !session.handle.isValid()) return out.put("error", "no such torrent");
        TorrentHandle th = session.handle;
        TorrentStatus st = th.status();
        out.put("state", st.state().toString())
                .put("fileIndex", session.fileIndex)
                .put("peers", st.numPeers())
                .put("seeds", st.numSeeds())
                .put("downRate", st.downloadPayloadRate())
                .put("received", st.totalPayloadDownload())
                .put("done", st.totalDone())
                .put("flags", th.getFlags().to_int());
        TorrentInfo info = th.torrentFile();
        if (info != null && session.fileIndex >= 0) {
            FileStorage fs = info.files();
            int first = (int) (fs.fileOffset(session.fileIndex) / info.pieceLength());
            out.put("pieceLength", info.pieceLength())
                    .put("firstPiece", first)
                    .put("filePriority", th.filePriority(session.fileIndex).toString());
            org.json.JSONArray head = new org.json.JSONArray();
            // Up to 6 head pieces, clamped to the torrent's last piece.
            for (int p = first; p < Math.min(first + 6, info.numPieces()); p++) {
                head.put(p + ":" + th.piecePriority(p) + (th.havePiece(p) ? ":have" : ""));
            }
            out.put("headPieces", head);
        }
        // In-flight pieces: finished, writing and requested blocks per partial piece.
        org.json.JSONArray queue = new org.json.JSONArray();
        for (org.libtorrent4j.PartialPieceInfo pp : th.getDownloadQueue()) {
            queue.put(pp.pieceIndex() + " fin " + pp.finished() + " wr " + pp.writing()
                    + " req " + pp.requested() + "/" + pp.blocksInPiece());
        }
        out.put("inFlight", queue);
        return out;
    }

    /** Close after a grace window unless the session is used again in the meantime. */
    public void scheduleClose(String infoHash) {
        Session session = session(infoHash);
        if (session == null) return;
        synchronized (session) {
            // A new call restarts the grace period. cancel(false) does not interrupt a close that
            // is already running.
            if (session.pendingClose != null) session.pendingClose.cancel(false);
            session.pendingClose = scheduler.schedule(
                    () -> closeNow(session.infoHash), CLOSE_GRACE_MS, TimeUnit.MILLISECONDS);
        }
    }

    private void cancelClose(Session session) {
        synchronized (session) {
            if (session.pendingClose != null) {
                session.pendingClose.cancel(false);
                session.pendingClose = null;
            }
        }
    }

    public void closeNow(String infoHash) {
        // Removed from the map first, so a concurrent add() builds a new session instead of
        // reusing this one.
        Session session = sessions.remove(infoHash);
        if (session == null) return;
        try {
            SessionManager sm = manager;
            if (sm != null && session.handle.isValid()) sm.remove(session.handle,
                    SessionHandle.DELETE_FILES);
        } catch (Throwable t) {
            Log.w(TAG, "remove failed: " + t.getMessage());
        }
        // Wipe the directory a little later, unless the torrent was added again meanwhile.
        scheduler.schedule(() -> {
            // The directory name is the info hash, so a re-added torrent would share it. The wipe
            // is skipped in that case.
            if (!sessions.containsKey(infoHash)) deleteRecursive(session.dir);
        }, 3, TimeUnit.SECONDS);
        // Only map keys reach this line, and those are 40-character SHA-1 hex strings.
        Log.i(TAG, "closed " + infoHash.substring(0, 8));
    }

    public List<Stats> all() {
        List<Stats> out = new ArrayList<>();
        for (String hash : sessions.keySet()) {
            // stats() also refreshes lastUsed, so listing touches every session.
            Stats s = stats(hash);
            if (s != null) out.add(s);
        }
        return out;
    }

    static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteRecursive(c);
        f.delete();
    }

    // ────────────────────────── data holders ──────────────────────────

    public static final class Session {
        public final String infoHash;
        public final TorrentHandle handle;
        public final File dir;
        /**
         * -1 means no file is selected. It is volatile because the stream, stats and control
         * threads all read it.
         */
        volatile int fileIndex = -1;
        volatile boolean lowDisk;
        volatile long lastUsed = System.currentTimeMillis();
        /**
         * Read and written only while holding this session's monitor.
         */
        ScheduledFuture<?> pendingClose;

        Session(String infoHash, TorrentHandle handle, File dir) {
            this.infoHash = infoHash;
            this.handle = handle;
            this.dir = dir;
        }
    }

    public static final class Opened {
        public final String infoHash;
        public final String name;
        public final List<FileEntry> files;
        public final FileEntry primary;
        public final List<FileEntry> subtitles;
        public final int pieceLength;

        Opened(String infoHash, String name, List<FileEntry> files, FileEntry primary,
               List<FileEntry> subtitles, int pieceLength) {
            this.infoHash = infoHash;
            this.name = name;
            this.files = files;
            this.primary = primary;
            this.subtitles = subtitles;
            this.pieceLength = pieceLength;
        }
    }

    public static final class FileEntry {
        public final int index;
        public final String name;
        public final String path;
        public final long length;
        public final boolean video;
        public final boolean subtitle;

        FileEntry(int index, String name, String path, long length) {
            this.index = index;
            this.name = name;
            this.path = path;
            this.length = length;
            this.video = VIDEO.matcher(name).find();
            this.subtitle = SUBTITLE.matcher(name).find();
        }
    }

    public static final class Stats {
        public String infoHash, name, error;
        public float progress;
        public long downloaded, uploadSpeed, uploaded, downloadSpeed;
        public long length, received, failed;
        public int numPeers, numSeeds;
        public boolean ready, lowDisk;
    }

    // ────────────────────────── streaming ──────────────────────────

    /**
     * Stream over a byte range of one torrent file that blocks until its pieces verify. Each
     * time the cursor enters a new piece, that piece and a window ahead of it are raised to top
     * priority with staggered deadlines.
     */
    private final class PieceStream extends InputStream {
        private final Session session;
        private final long fileOffset;
        private final int pieceLength;
        private final int lastPiece;
        private final File file;
        private long pos;
        private final long end;
        private volatile RandomAccessFile raf;
        private int windowFrom = -1;
        // Pieces this stream raised to top priority; dropped back to background on close so a
        // replaced or dead stream cannot keep its priorities steering the swarm at work nobody
        // needs anymore.
        private final java.util.Set<Integer> claimed = new java.util.HashSet<>();
        private volatile boolean closed;

        PieceStream(Session session, TorrentInfo info, long fileOffset, File file, long start, long end) {
            this.session = session;
            this.fileOffset = fileOffset;
            this.pieceLength = info.pieceLength();
            this.lastPiece = info.numPieces() - 1;
            this.file = file;
            this.pos = start;
            this.end = end;
        }

        @Override public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            // Both 0 and -1 become end of stream. The mask returns the byte as 0..255, not as a
            // signed value.
            return n <= 0 ? -1 : one[0] & 0xff;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            if (closed) throw new IOException("closed");
            if (pos >= end) return -1;

            long absolute = fileOffset + pos;
            // The piece index comes from the torrent-wide offset, because pieces run across file
            // boundaries. The seek below uses the file-relative pos, because raf opens this one
            // file.
            int piece = (int) (absolute / pieceLength);
            awaitPiece(piece);

            // Read only within this piece — the next read blocks on the next piece.
            long pieceEnd = (long) (piece + 1) * pieceLength;
            // Each read stops at the current piece's end, the range end or the caller's length,
            // whichever comes first. With 4 MB pieces, a file offset of 1 MB and pos at 3 MB,
            // absolute is 4 MB, so piece is 1, pieceEnd is 8 MB and at most 4 MB is read.
            int want = (int) Math.min(length, Math.min(end - pos, pieceEnd - absolute));
            if (raf == null) {
                raf = awaitFile();
                // close() may have run while the file was awaited, and found nothing to close.
                if (closed) { raf.close(); throw new InterruptedIOException("closed"); }
            }
            // First pieces can verify a beat before the first flush lands: tolerate that window.
            for (int attempt = 0; attempt < 200; attempt++) {
                raf.seek(pos);
                int n = raf.read(buffer, offset, want);
                if (n > 0) {
                    pos += n;
                    session.lastUsed = System.currentTimeMillis();
                    return n;
                }
                if (closed) throw new InterruptedIOException("closed");
                sleep(25);
            }
            // Reached after about 5 s (200 × 25 ms) of empty reads of a piece already reported as
            // had.
            throw new IOException("Piece " + piece + " verified but unreadable");
        }

        private void awaitPiece(int piece) throws IOException {
            TorrentHandle th = session.handle;
            // The window is raised only when the cursor enters a new piece, not on every read of
            // the same piece.
            if (piece != windowFrom) {
                windowFrom = piece;
                // The window covers about 6 MB ahead, capped at 8 pieces. With 256 KiB pieces it
                // is min(8, 24) = 8, with 4 MB pieces it is 2. Its deadlines step by 400 ms from
                // the piece being read.
                int window = Math.min(8, piecesFor(6 * MB, pieceLength));
                for (int i = 0; i < window && piece + i <= lastPiece; i++) {
                    // Only pieces missing now are recorded, so close() never lowers a piece this
                    // stream did not need to raise.
                    if (!th.havePiece(piece + i)) claimed.add(piece + i);
                    urgent(th, piece + i, deadline(piece, piece + i, 400));
                }
            }
            long waitStart = System.currentTimeMillis();
            while (!th.havePiece(piece)) {
                if (closed) throw new InterruptedIOException("closed");
                sleep(120);
            }
            long waited = System.currentTimeMillis() - waitStart;
            if (waited > 1000) Log.d(TAG, "piece " + piece + " after " + waited + " ms");
        }

        private RandomAccessFile awaitFile() throws IOException {
            // Waits up to about 3 s (100 × 30 ms), then opens anyway. RandomAccessFile throws
            // FileNotFoundException if the file is still absent.
            for (int i = 0; i < 100 && !file.exists(); i++) sleep(30);
            return new RandomAccessFile(file, "r");
        }

        private void sleep(long ms) throws InterruptedIOException {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored before the interrupt is turned into an I/O error,
                // so callers up the stack still see it.
                throw new InterruptedIOException("interrupted");
            }
        }

        @Override public void close() throws IOException {
            // Set first, so a reader blocked in awaitPiece or the retry loop leaves with
            // InterruptedIOException at its next check.
            closed = true;
            if (raf != null) raf.close();
            TorrentHandle th = session.handle;
            try {
                if (th.isValid()) {
                    for (int p : claimed) {
                        // Pieces already had are left alone. Only pending claimed pieces lose
                        // their deadline and drop to background.
                        if (th.havePiece(p)) continue;
                        th.resetPieceDeadline(p);
                        th.piecePriority(p, BACKGROUND);
                    }
                }
            } catch (Throwable ignored) {
                // handle may have been invalidated by a concurrent close
            }
            claimed.clear();
        }
    }
}

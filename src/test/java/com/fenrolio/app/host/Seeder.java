/*
 * Creates a folder of random files on disk, builds a torrent from it and adds it, already
 * complete, to one shared libtorrent session listening on a loopback port. The magnet it returns
 * names the info hash and that address as a peer. That peer address is how the app's engine finds
 * the seeder, since DHT, LSD, UPnP and NAT-PMP are off. The session is started on the first seed
 * and reused for every later one, while closeAll works on the app's engine, not on this session.
 */
package com.fenrolio.app.host;

import com.fenrolio.app.stream.TorrentEngine;

import org.libtorrent4j.AddTorrentParams;
import org.libtorrent4j.SessionManager;
import org.libtorrent4j.SessionParams;
import org.libtorrent4j.SettingsPack;
import org.libtorrent4j.TorrentBuilder;
import org.libtorrent4j.TorrentFlags;
import org.libtorrent4j.TorrentInfo;
import org.libtorrent4j.swig.error_code;
import org.libtorrent4j.swig.settings_pack;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

/**
 * A second torrent session on this machine (DHT, LSD, UPnP and NAT-PMP off, listening on
 * 127.0.0.1) that seeds a folder NAME/ with NAME.2020.mkv, NAME.eng.srt and sample/NAME.sample.mkv.
 */
public final class Seeder {
    /**
     * Shared by every Seeder and created by session(); port is set only when the session is
     * created.
     */
    private static SessionManager session;
    private static int port;

    public final String infoHash;
    public final String magnet;
    public final byte[] movie;
    public final byte[] subtitles = "1\n00:00:01,000 --> 00:00:02,000\nHello\n".getBytes(StandardCharsets.UTF_8);

    private Seeder(String name, int movieBytes) throws Exception {
        File parent = Files.createTempDirectory("seed").toFile();
        File root = new File(parent, name);
        new File(root, "sample").mkdirs();
        movie = new byte[movieBytes];
        Random random = new Random();
        random.nextBytes(movie);
        byte[] sample = new byte[64 * 1024];
        random.nextBytes(sample);
        Files.write(new File(root, name + ".2020.mkv").toPath(), movie);
        Files.write(new File(root, name + ".eng.srt").toPath(), subtitles);
        Files.write(new File(root, "sample/" + name + ".sample.mkv").toPath(), sample);

        // The torrent is built from the folder, bencoded, and decoded again to get a TorrentInfo
        // that the session accepts.
        TorrentInfo info = TorrentInfo.bdecode(new TorrentBuilder().path(root).generate().entry().bencode());
        AddTorrentParams params = new AddTorrentParams();
        params.setTorrentInfo(info);
        // The save path is the parent, so the torrent's top folder resolves to the files just
        // written.
        params.setSavePath(parent.getAbsolutePath());
        // Not auto-managed and not paused, so it starts at once, and in seed mode so the files are
        // taken as complete.
        params.setFlags(params.getFlags().and_(TorrentFlags.AUTO_MANAGED.inv()).and_(TorrentFlags.PAUSED.inv())
                .or_(TorrentFlags.SEED_MODE));
        error_code ec = new error_code();
        session().swig().add_torrent(params.swig(), ec);
        if (ec.value() != 0) throw new IllegalStateException(ec.message());
        infoHash = info.infoHash().toHex();
        // x.pe adds the seeder's loopback address as a peer.
        magnet = "magnet:?xt=urn:btih:" + infoHash + "&x.pe=127.0.0.1:" + port;
    }

    /** Seeds a new torrent (new random bytes, so a new info hash) named after name. */
    public static Seeder seed(String name, int movieBytes) throws Exception {
        return new Seeder(name, movieBytes);
    }

    /**
     * Closes every torrent the app has open. A torrent opened while another one streams is paused
     * until a file is chosen, and with nothing wanted it drops its seeds: here, with no DHT or
     * tracker to find them again, the seeder's address was its only peer.
     */
    public static void closeAll() {
        TorrentEngine engine = TorrentEngine.get(RuntimeEnvironment.getApplication());
        for (TorrentEngine.Stats open : engine.all()) engine.closeNow(open.infoHash);
    }

    private static synchronized SessionManager session() throws Exception {
        if (session != null) return session;
        // Binds port 0 to learn a free port number, then closes the socket so the session can
        // listen on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SettingsPack settings = new SettingsPack();
        settings.setBoolean(settings_pack.bool_types.enable_dht.swigValue(), false);
        settings.setBoolean(settings_pack.bool_types.enable_lsd.swigValue(), false);
        settings.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false);
        settings.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false);
        settings.listenInterfaces("127.0.0.1:" + port);
        SessionParams params = new SessionParams();
        params.setSettings(settings);
        session = new SessionManager(false);
        session.start(params);
        return session;
    }
}

/*
 * Serves four fixed payloads from a loopback server: a gzipped tar and a plain tar of one folder
 * holding a.txt, a text file, and a file that only looks like a .tar.gz. The test then drives the
 * app's JS DownloadManager against them after Launch.launch(). The script keeps download
 * notifications and getFileSize callbacks in JS globals. LocalServer.until pumps the main looper
 * until both sizes and five non-progress events are in, and the assertions read the state back
 * through js(). Order matters: status is read before any download starts, one file is deleted on
 * its own, and deleteAll then clears the rest.
 */
package uk.co.norbenex.me_at.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.norbenex.me_at.data.LocalServer.js;
import static uk.co.norbenex.me_at.data.LocalServer.until;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rauschig.jarchivelib.ArchiveFormat;
import org.rauschig.jarchivelib.ArchiverFactory;
import org.rauschig.jarchivelib.CompressionType;
import org.robolectric.RobolectricTestRunner;

import uk.co.norbenex.me_at.Launch;

/** The global DownloadManager: downloads from a local server, events, unpacking tar / tar.gz, sizes, deletion. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Test
    public void filesAreDownloadedUnpackedMeasuredAndDeleted() throws Exception {
        // Both archives are built from the same content folder into dir, so each one unpacks to
        // a.txt holding alpha.
        File dir = Files.createTempDirectory("downloads").toFile(), content = new File(dir, "content");
        content.mkdirs();
        Files.writeString(new File(content, "a.txt").toPath(), "alpha");
        Map<String, byte[]> files = new HashMap<>();
        files.put("/pack.tar.gz", Files.readAllBytes(ArchiverFactory.createArchiver(ArchiveFormat.TAR, CompressionType.GZIP).create("pack", dir, content).toPath()));
        files.put("/pack.tar", Files.readAllBytes(ArchiverFactory.createArchiver(ArchiveFormat.TAR).create("pack", dir, content).toPath()));
        files.put("/notes.txt", "some notes".getBytes());
        files.put("/broken.tar.gz", "not an archive".getBytes());
        // HEAD gets only a Content-Length, which getFileSize reads, and GET gets the body. An
        // unknown path such as /missing.tar.gz gets 404, and a length of -1 means no response body
        // is sent.
        LocalServer server = new LocalServer((exchange, index) -> {
            byte[] file = files.get(exchange.getRequestURI().getPath());
            boolean head = exchange.getRequestMethod().equals("HEAD");
            if (file != null && head) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length));
            }
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null || head ? -1 : file.length);
            if (file != null && !head) {
                exchange.getResponseBody().write(file);
            }
        });
        Launch.launch();
        // The handler keeps only names that start with download and strips base from the URL, so
        // events read like 'downloadFinished notes.txt'. before is taken ahead of the first
        // download call.
        js("var events = [], sizes = {}, D = DownloadManager, base = '" + server.url() + "/';"
                + "SurveyHost.jsNotificationHandler = function (name, info) { if (/^download/.test(name)) events.push(name + ' ' + info.url.replace(base, '')); };"
                + "function at(name) { return base + name; }"
                + "D.getFileSize(at('pack.tar.gz'), function (error, size) { sizes.pack = [error, size]; });"
                + "D.getFileSize(at('missing.tar.gz'), function (error, size) { sizes.missing = [error.message, size]; });"
                + "var before = D.downloadStatusForURL(at('pack.tar.gz')) + ' ' + D.urlIsDownloaded(at('pack.tar.gz'));"
                + "D.downloadFile(at('pack.tar.gz')); D.downloadFileWithPriority(at('pack.tar'), 0.9); D.downloadFile(at('notes.txt'));"
                + "D.downloadFile(at('broken.tar.gz')); D.downloadFile(at('missing.tar.gz'));");
        // Progress events come in varying numbers, so only the five others are counted, one for
        // each downloadFile call.
        until("sizes.pack && sizes.missing && events.filter(function (e) { return !/^downloadProgress/.test(e); }).length == 5");
        assertEquals("notStarted false", js("before"));
        assertEquals("[null," + files.get("/pack.tar.gz").length + "]", js("JSON.stringify(sizes.pack)"));
        assertEquals("true", js("/missing.tar.gz/.test(sizes.missing[0]) && sizes.missing[1] === null"));
        // Sorted because downloads finish in any order; the fake archive still counts as finished,
        // and only the 404 reports an error.
        assertEquals("downloadError missing.tar.gz,downloadFinished broken.tar.gz,downloadFinished notes.txt,"
                + "downloadFinished pack.tar,downloadFinished pack.tar.gz",
                js("events.filter(function (e) { return !/^downloadProgress/.test(e); }).sort().join()"));
        assertEquals("true", js("events.indexOf('downloadProgress pack.tar.gz') >= 0"));

        // Archives are unpacked (and dropped); a file that isn't an archive stays as downloaded.
        for (String name : new String[]{"pack.tar.gz", "pack.tar"}) {
            assertEquals("finished true true", js("[D.downloadStatusForURL(at('" + name + "')), D.urlIsDownloaded(at('" + name + "')),"
                    + " D.localURLForDownloadedFile(at('" + name + "')) == null].join(' ')"));
            assertEquals("alpha", Files.readString(new File(js("D.unpackLocationForDownloadedFile(at('" + name + "'))"), "a.txt").toPath()));
        }
        // 5 equals the five bytes of alpha in the unpacked a.txt.
        assertEquals("5", js("D.sizeOnDisk(at('pack.tar.gz'))"));
        assertEquals("some notes", Files.readString(new File(new URI(js("D.localURLForDownloadedFile(at('notes.txt'))"))).toPath()));
        // 10 is the byte length of 'some notes'.
        assertEquals("true 10", js("(D.unpackLocationForDownloadedFile(at('notes.txt')) == null) + ' ' + D.sizeOnDisk(at('notes.txt'))"));
        assertEquals("true true", js("(D.unpackLocationForDownloadedFile(at('broken.tar.gz')) == null) + ' ' + /^file:/.test(D.localURLForDownloadedFile(at('broken.tar.gz')))"));
        assertEquals("notStarted false", js("D.downloadStatusForURL(at('missing.tar.gz')) + ' ' + D.urlIsDownloaded(at('missing.tar.gz'))"));

        // deleteFile takes effect before the next line, which checks it without waiting; deleteAll
        // below is polled with until instead.
        js("D.deleteFile(at('pack.tar.gz'))");
        assertEquals("notStarted false true true", js("[D.downloadStatusForURL(at('pack.tar.gz')), D.urlIsDownloaded(at('pack.tar.gz')),"
                + " D.unpackLocationForDownloadedFile(at('pack.tar.gz')) == null, D.sizeOnDisk(at('pack.tar.gz')) == null].join(' ')"));
        js("D.deleteAll()");
        until("!D.urlIsDownloaded(at('notes.txt')) && !D.urlIsDownloaded(at('pack.tar')) && D.sizeOnDisk(at('broken.tar.gz')) == null");
        // The failure message is the unpack location itself, so a failure shows the path that was
        // left behind.
        assertTrue(js("D.unpackLocationForDownloadedFile(at('pack.tar'))"), js("D.unpackLocationForDownloadedFile(at('pack.tar')) == null").equals("true"));
        server.stop();
    }
}

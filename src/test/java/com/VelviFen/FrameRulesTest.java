/*
 * Checks two helpers the seek and track-info jobs use. TimeFormatter turns milliseconds into
 * minutes and seconds. Downloader reads a stream server's statistics page, which serve publishes
 * from a local HttpServer, and fetch runs the Downloader and pumps the main looper until the
 * listener has received a StreamInfo.
 */
package com.VelviFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The frame's rules that the seek and track-info jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {
    private HttpServer server;
    private final List<String> heard = new ArrayList<>();
    private StreamInfo info;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void timesAreMinutesAndSeconds() {
        // Seconds are truncated, so 999 ms is 0:00, and minutes do not roll into hours: 3661000 ms
        // is 61:01.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("61:01", TimeFormatter.format(3661000));
    }

    @Test
    public void downloaderReadsTheStatisticsPageOfTheStreamServer() throws Exception {
        // The body holds comma-separated fields in the order asserted below: current listeners,
        // status, peak, max, unique, bitrate. Everything after the sixth comma is the title,
        // commas included.
        String url = serve(200, "<HTML><head></head><BODY>7,1,9,50,5,96,Band - Song, live</BODY></HTML>");
        fetch(url);
        assertEquals(1, heard.size());
        assertEquals(7, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(96, info.bitrate);
        assertEquals("Band - Song, live", info.getSongTitle());
    }

    @Test
    public void downloaderReportsAFailureAndThenTheEmptyInfo() throws Exception {
        String url = serve(404, "not here");
        fetch(url);
        // A 404 is reported as code -3, and the listener then still gets the shared empty
        // StreamInfo.
        assertEquals("error " + url + " -3", heard.get(0));
        assertSame(StreamInfo.empty(), info);

        url = serve(200, "<html><body>It works!</body></html>");
        heard.clear();
        // Resetting info makes fetch wait for this second request instead of returning at once.
        info = null;
        fetch(url);
        // A page without the six fields gives code -1, again followed by the empty info, so two
        // calls are heard.
        assertEquals("error " + url + " -1", heard.get(0));
        assertSame(StreamInfo.empty(), info);
        assertEquals(2, heard.size());
    }

    private void fetch(String url) throws Exception {
        new Downloader(new Downloader.Listener() {
            @Override
            public void onStreamInfo(StreamInfo streamInfo) {
                heard.add("info");
                info = streamInfo;
            }

            @Override
            public void onError(String url, int code) {
                heard.add("error " + url + " " + code);
            }
        }).execute(url);
        Services services = new Services();
        // The cap of 200 rounds keeps a request that never answers from hanging the test. The loop
        // ends at onStreamInfo, which comes after any onError.
        for (int i = 0; i < 200 && info == null; i++) {
            services.run();
        }
    }

    /** A stream server on this machine whose /7.html answers with the given status and page. */
    private String serve(int status, String page) throws Exception {
        if (server != null) {
            server.stop(0);
        }
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The stream address, not the page address, is handed to the Downloader; the test expects
        // it to request /7.html on the same host.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }
}

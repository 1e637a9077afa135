/*
 * Acts as a phone's control app against the running renderer, using the network only. It sends
 * searches, listens on the multicast group, fetches the device and service descriptions, sends
 * actions to each control URL and subscribes a local HTTP server to events. Each test starts the
 * activity and takes the HTTP base URL and the engine from the harness. It then checks the
 * replies, the engine's snapshot or the activity's flags. The Phone helpers build the requests,
 * while value and header pull named fields out of the replies.
 */
package com.quatetix.cast;

import static com.quatetix.cast.AppHarness.base;
import static com.quatetix.cast.AppHarness.engine;
import static com.quatetix.cast.AppHarness.field;
import static com.quatetix.cast.AppHarness.get;
import static com.quatetix.cast.AppHarness.http;
import static com.quatetix.cast.AppHarness.run;
import static com.quatetix.cast.AppHarness.waitUntil;
import static com.quatetix.cast.Phone.AVT;
import static com.quatetix.cast.Phone.CM;
import static com.quatetix.cast.Phone.RCS;
import static com.quatetix.cast.Phone.header;
import static com.quatetix.cast.Phone.soap;
import static com.quatetix.cast.Phone.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatetix.cast.cast.CastEngine;
import com.quatetix.cast.cast.CastSnapshot;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

/** A phone app finds the renderer over SSDP, controls it over SOAP and follows its GENA events. */
@RunWith(RobolectricTestRunner.class)
public class DlnaRendererTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void searchIsAnsweredAndEveryDescribedUrlWorks() throws Exception {
        MainActivity activity = app.start();
        String base = base(activity);
        CastEngine engine = engine(activity);

        // An ssdp:all search gets six responses, the first carrying the description URL at base
        // plus dd.xml.
        List<String> all = Phone.search(engine.getLanIp(), "ssdp:all");
        assertEquals(6, all.size());
        assertEquals(base + "dd.xml", header(all.get(0), "LOCATION"));
        // A search for one service type gets one answer, whose ST echoes the type and whose USN
        // joins the device UUID and the type with a double colon.
        List<String> avt = Phone.search(engine.getLanIp(), AVT);
        assertEquals(1, avt.size());
        assertEquals(AVT, header(avt.get(0), "ST"));
        assertEquals(engine.getUuid() + "::" + AVT, header(avt.get(0), "USN"));

        // The description fetched from LOCATION names the engine's UUID and exactly three
        // services.
        Document dd = parse(get(header(all.get(0), "LOCATION")).body);
        assertEquals(engine.getUuid(), dd.getElementsByTagName("UDN").item(0).getTextContent());
        NodeList services = dd.getElementsByTagName("service");
        assertEquals(3, services.getLength());
        // One query action per service type, each sent with the same argument body.
        Map<String, String> probe = new HashMap<>();
        probe.put(AVT, "GetTransportInfo");
        probe.put(RCS, "GetVolume");
        probe.put(CM, "GetProtocolInfo");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            String type = text(service, "serviceType");
            // substring(1) drops the path's first character, because base already ends in a slash
            // (LOCATION is base plus dd.xml).
            Document scpd = parse(get(base + text(service, "SCPDURL").substring(1)).body);
            assertTrue(type, scpd.getElementsByTagName("action").getLength() > 0);
            // Each service must answer its probe with the action's Response element.
            String answer = soap(base, type, probe.get(type), "<InstanceID>0</InstanceID><Channel>Master</Channel>").text();
            assertTrue(answer, answer.contains(probe.get(type) + "Response"));
            // The control URL ends in avt, rcs or cm, according to the service type.
            assertTrue(text(service, "controlURL").endsWith(type.equals(AVT) ? "avt" : type.equals(RCS) ? "rcs" : "cm"));
        }
        // The first icon's URL must be served as a PNG.
        String icon = ((Element) dd.getElementsByTagName("icon").item(0)).getElementsByTagName("url").item(0).getTextContent();
        assertEquals("image/png", get(base + icon.substring(1)).header("content-type"));
    }

    @Test
    public void aliveIsAdvertisedAndByebyeSentOnExit() throws Exception {
        // launch hands back the controller, which is needed later to drive the activity down to
        // destroy.
        ActivityController<MainActivity> controller = app.launch();
        CastEngine engine = engine(controller.get());
        base(controller.get());
        // Binding port 1900 and joining the SSDP group on the LAN interface lets the test hear the
        // renderer's multicast notifies; the timeout bounds each single receive.
        try (MulticastSocket group = new MulticastSocket(1900)) {
            NetworkInterface lan = NetworkInterface.getByInetAddress(InetAddress.getByName(engine.getLanIp()));
            group.joinGroup(new InetSocketAddress("239.255.255.250", 1900), lan);
            group.setSoTimeout(5000);
            String alive = awaitNotify(group, "ssdp:alive");
            // The alive notify points at the description URL built from the engine's address and
            // port.
            assertEquals("http://" + engine.getLanIp() + ":" + engine.getHttpPort() + "/dd.xml", header(alive, "LOCATION"));
            // Taking the activity down to destroy must send a byebye, which carries no LOCATION.
            controller.pause().stop().destroy();
            assertNull(header(awaitNotify(group, "ssdp:byebye"), "LOCATION"));
        }
    }

    @Test
    public void controlPlaysPausesSeeksStopsAndFaults() throws Exception {
        MainActivity activity = app.start();
        String base = base(activity);
        CastEngine engine = engine(activity);
        // Before any URI is set, Play fails with the UPnP code 701 (transition not available). An
        // empty URI fails with 402 (invalid args), and Rewind fails with 401 (invalid action).
        assertEquals("701", value(soap(base, AVT, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>").text(), "errorCode"));
        assertEquals("402", value(soap(base, AVT, "SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI></CurrentURI>").text(), "errorCode"));
        assertEquals("401", value(soap(base, AVT, "Rewind", "<InstanceID>0</InstanceID>").text(), "errorCode"));

        try (MediaServer media = new MediaServer(engine.getLanIp())) {
            String uri = media.url("long.wav");
            // The DIDL metadata is escaped because it travels as text inside the SOAP argument.
            soap(base, AVT, "SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>" + uri
                    + "</CurrentURI><CurrentURIMetaData>" + Phone.esc(Phone.didl("海边日落", "audio/wav", uri))
                    + "</CurrentURIMetaData>");
            soap(base, AVT, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>");
            // A positive duration shows the file was opened; the title must come from the
            // metadata.
            waitUntil("playing", 15_000, () -> engine.snapshot().phase == CastSnapshot.PHASE_PLAYING && engine.snapshot().durationMs > 0);
            assertEquals("海边日落", engine.snapshot().title);
            // A cast that arrives over the network opens the player without any key press.
            assertTrue("player opens by itself", field(activity, "playerVisible"));
            assertEquals("PLAYING", value(soap(base, AVT, "GetTransportInfo", "<InstanceID>0</InstanceID>").text(), "CurrentTransportState"));
            String position = soap(base, AVT, "GetPositionInfo", "<InstanceID>0</InstanceID>").text();
            assertEquals(uri, value(position, "TrackURI"));
            assertTrue(value(position, "TrackMetaData").contains("海边日落"));

            soap(base, AVT, "Pause", "<InstanceID>0</InstanceID>");
            waitUntil("paused", 5_000, () -> engine.snapshot().phase == CastSnapshot.PHASE_PAUSED);
            assertEquals("PAUSED_PLAYBACK", value(soap(base, AVT, "GetTransportInfo", "<InstanceID>0</InstanceID>").text(), "CurrentTransportState"));
            // REL_TIME 0:02:00 is 2 × 60 × 1000 = 120_000 ms in the snapshot, and GetPositionInfo
            // must format it back the same way.
            soap(base, AVT, "Seek", "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>0:02:00</Target>");
            waitUntil("seeked", 5_000, () -> engine.snapshot().positionMs == 120_000);
            assertEquals("0:02:00", value(soap(base, AVT, "GetPositionInfo", "<InstanceID>0</InstanceID>").text(), "RelTime"));

            // Stop returns the engine to idle, which GetTransportInfo reports as NO_MEDIA_PRESENT.
            soap(base, AVT, "Stop", "<InstanceID>0</InstanceID>");
            waitUntil("stopped", 5_000, () -> engine.snapshot().phase == CastSnapshot.PHASE_IDLE);
            assertEquals("NO_MEDIA_PRESENT", value(soap(base, AVT, "GetTransportInfo", "<InstanceID>0</InstanceID>").text(), "CurrentTransportState"));
            // 100 ms are run before the player's visibility is checked.
            run(100);
            assertTrue("player closes when idle", !(Boolean) field(activity, "playerVisible"));
        }

        // Volume and mute are set and read back after the media server has closed, with nothing
        // playing.
        soap(base, RCS, "SetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>35</DesiredVolume>");
        assertEquals("35", value(soap(base, RCS, "GetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel>").text(), "CurrentVolume"));
        soap(base, RCS, "SetMute", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredMute>1</DesiredMute>");
        assertEquals("1", value(soap(base, RCS, "GetMute", "<InstanceID>0</InstanceID><Channel>Master</Channel>").text(), "CurrentMute"));
    }

    @Test
    public void eventsReachTheSubscriberUntilUnsubscribed() throws Exception {
        MainActivity activity = app.start();
        String base = base(activity);
        String ip = engine(activity).getLanIp();
        // Each callback request becomes a triple of method, SID header and body, queued for the
        // test thread to poll.
        BlockingQueue<String[]> events = new LinkedBlockingQueue<>();
        // Port 0 takes any free port on the LAN address, and the CALLBACK header then names that
        // port.
        HttpServer callback = HttpServer.create(new InetSocketAddress(ip, 0), 8);
        callback.createContext("/cb", exchange -> {
            events.add(new String[]{exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("SID"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            // Length -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        callback.start();
        try {
            // The volume is set before subscribing, so the initial event must already carry 42.
            soap(base, RCS, "SetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>42</DesiredVolume>");
            Map<String, String> headers = new HashMap<>();
            // The subscribe headers give the callback URL in angle brackets, the upnp:event type
            // and a 300 second timeout.
            headers.put("CALLBACK", "<http://" + ip + ":" + callback.getAddress().getPort() + "/cb>");
            headers.put("NT", "upnp:event");
            headers.put("TIMEOUT", "Second-300");
            AppHarness.Response subscribed = http("SUBSCRIBE", base + "evt/rcs", headers, null);
            assertEquals(200, subscribed.status);
            String sid = subscribed.header("sid");
            assertNotNull(sid);

            // The first NOTIFY arrives without any change, under the SID that SUBSCRIBE returned.
            String[] initial = events.poll(5, TimeUnit.SECONDS);
            assertNotNull("initial event", initial);
            assertEquals("NOTIFY", initial[0]);
            assertEquals(sid, initial[1]);
            assertTrue("the current volume", value(initial[2], "LastChange").contains("<Volume channel=\"Master\" val=\"42\""));

            soap(base, RCS, "SetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>10</DesiredVolume>");
            String[] change = events.poll(5, TimeUnit.SECONDS);
            assertNotNull("change event", change);
            assertTrue(value(change[2], "LastChange").contains("val=\"10\""));

            // A renewal carries only the SID, and an unknown SID gets 412; after UNSUBSCRIBE, a
            // volume change must send nothing within 1.5 seconds.
            assertEquals(200, http("SUBSCRIBE", base + "evt/rcs", Map.of("SID", sid), null).status);
            assertEquals(412, http("SUBSCRIBE", base + "evt/rcs", Map.of("SID", "uuid:nobody"), null).status);
            assertEquals(200, http("UNSUBSCRIBE", base + "evt/rcs", Map.of("SID", sid), null).status);
            soap(base, RCS, "SetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>20</DesiredVolume>");
            assertNull(events.poll(1500, TimeUnit.MILLISECONDS));
        } finally {
            // Stopped in finally so that the callback port is released even when an assertion
            // fails.
            callback.stop(0);
        }
    }

    private static String awaitNotify(MulticastSocket group, String nts) throws Exception {
        // One buffer serves every packet, because each packet's text is copied out before the next
        // receive.
        byte[] buffer = new byte[4096];
        // The search lasts six seconds in all, while the caller's socket timeout bounds each
        // receive; a timeout ends the search at once.
        long end = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < end) {
            // A fresh packet is made each time, since receive shrinks a packet's length to the
            // datagram it got.
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                group.receive(packet);
            } catch (SocketTimeoutException e) {
                break;
            }
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // Packets that are not NOTIFY, or that carry a different NTS, are skipped.
            if (text.startsWith("NOTIFY") && nts.equals(header(text, "NTS"))) return text;
        }
        // Reached on a receive timeout, or after six seconds without a match.
        throw new AssertionError("no " + nts);
    }

    private static Document parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static String text(Element parent, String tag) {
        // Returns the text of the first element with the tag anywhere below parent; item(0) is
        // null when there is none.
        return parent.getElementsByTagName(tag).item(0).getTextContent();
    }
}

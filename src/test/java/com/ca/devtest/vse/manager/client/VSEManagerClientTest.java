/*
 * Runs the client against in-process registries started once for the whole class: a plain-HTTP
 * one, which every shared call uses, and an HTTPS one built from a PKCS12 keystore. Registry state
 * lives in memory and is shared by all tests, which is why each test uses a VSE name no other test
 * touches. The helpers deploy small archives, look a service up through the list call, and flatten
 * its settings into one comparable string.
 */
package com.ca.devtest.vse.manager.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.itko.lisa.invoke.api.coordinator.VseVirtualService;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Future;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Credentials;
import okhttp3.ResponseBody;

import org.junit.BeforeClass;
import org.junit.Test;

import registry.RegistryStub;
import retrofit2.Response;

/** One test a job of ../shared/JOBS.md, each on its own VSE of one registry stand-in. */
public class VSEManagerClientTest {

    private static final String USER = "admin";
    private static final String PASSWORD = "secret";
    private static HttpServer https;
    private static String url;
    private static VSEManagerClient client;

    @BeforeClass
    public static void startRegistry() throws Exception {
        // Port 0 takes a free port. The URL is built from the bound port and has no trailing
        // slash, which the first test relies on.
        url = "http://localhost:" + RegistryStub.start(0, USER, PASSWORD, null, null).getAddress().getPort();
        // This keystore is the same file the HTTPS test passes as its trust store, so that client
        // trusts exactly this server's certificate.
        https = RegistryStub.start(0, USER, PASSWORD, "stubs/localhost.p12", "changeit");
        client = new VSEManagerClient(url, USER, PASSWORD);
    }

    /**
     * The content is all zeros; only the size matters, because the registry echoes the byte count
     * of the file part.
     */
    private static ByteArrayInputStream archive(int size) {
        return new ByteArrayInputStream(new byte[size]);
    }

    private static void deploy(String vse, String service) throws Exception {
        // The registry names the service after the file name without its extension, so "svc.mar"
        // creates the service "svc".
        assertEquals(200, client.deployMar(vse, service + ".mar", archive(1)).code());
    }

    private static VseVirtualService find(String vse, String service) throws Exception {
        // Returns null when either the VSE or the service is absent, which the delete test uses to
        // prove removal. A null list from getVseList would throw here instead.
        return client.getVseList().getVse().stream().filter(each -> each.getName().equals(vse)).flatMap(each -> each.getVirtualService().stream())
                .filter(virtualService -> virtualService.getName().equals(service)).findFirst().orElse(null);
    }

    private static String settings(VseVirtualService vs) {
        // Joins six settings so that one assertEquals checks them all. A freshly deployed "one"
        // gives its href followed by "one 1 100 false EFFICIENT".
        return vs.getHref() + " " + vs.getModelName() + " " + vs.getCapacity() + " " + vs.getThinkScale() + " " + vs.isAutoRestartEnabled() + " " + vs.getExecutionMode();
    }

    @Test
    public void clientAddsTheSlashSendsCredentialsAndLogsEachExchange() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The stream autoflushes, and the finally block restores System.out so a failing call
        // cannot leave it redirected for later tests.
        System.setOut(new PrintStream(log, true));
        try {
            assertNotNull(client.getVseList());
        } finally {
            System.setOut(console);
        }
        // "/api/Dcm/VSEs" follows the base URL directly in the log, which shows the client
        // inserted the slash the base URL lacked.
        assertTrue(log.toString().contains("<-- 200 OK " + url + "/api/Dcm/VSEs"));
        VSEManagerClient wrong = new VSEManagerClient(url + "/", USER, "wrong");
        // This base URL already ends in a slash. With the wrong password, an action answers 401
        // while both list calls return null rather than throwing.
        assertEquals(401, wrong.postAction("VSE1", "any", "start").code());
        assertNull(wrong.getVseList());
        assertNull(wrong.getVseListAsync().get());
        assertNull(new VSEManagerClient(url).getVseList());
    }

    @Test
    public void httpsTrustsTheRegistryOnlyThroughItsTrustStore() throws Exception {
        String httpsUrl = "https://localhost:" + https.getAddress().getPort();
        RegistrySSLConfig trustStore = new RegistrySSLConfig("stubs/localhost.p12", "changeit");
        assertNotNull(new VSEManagerClient(httpsUrl, USER, PASSWORD, trustStore, null).getVseList());
        try {
            // Default JVM trust rejects the self-signed certificate, and the handshake exception
            // reaches the caller rather than becoming a null list.
            new VSEManagerClient(httpsUrl, USER, PASSWORD).getVseList();
            fail("trusted a self-signed registry");
        } catch (SSLHandshakeException expected) {
        }
    }

    @Test
    public void listHoldsEachServiceWithItsFields() throws Exception {
        deploy("ListVse", "one");
        deploy("ListVse", "two");
        // The href comes from the Host header of the deploy request, so it is the base URL plus
        // the VSE and service path with a trailing slash.
        assertEquals(url + "/api/Dcm/VSEs/ListVse/one/ one 1 100 false EFFICIENT", settings(find("ListVse", "one")));
        assertNotNull(find("ListVse", "two"));
        // Only sizes are compared, because other tests may fill the shared registry; both calls
        // must see the same VSEs.
        assertEquals(client.getVseList().getVse().size(), client.getVseListAsync().get().getVse().size());
    }

    @Test
    public void deployMarSendsTheArchiveAndRedeploys() throws Exception {
        deploy("DeployVse", "svc");
        // A second deploy of "svc" succeeds and reports 1234 bytes, so the archive arrives whole
        // and the existing service is replaced.
        assertTrue(client.deployMar("DeployVse", "svc.mar", archive(1234)).body().string().contains("\"bytes\":1234"));
        assertNotNull(find("DeployVse", "svc"));
    }

    @Test
    public void createServiceAsyncAddsTheService() throws Exception {
        assertTrue(client.createServiceAsync("CreateVse", "made.mar", archive(7)).get().body().string().contains("\"bytes\":7"));
        assertNotNull(find("CreateVse", "made"));
    }

    private static String recordingEndpoint(Future<Response<ResponseBody>> created) throws Exception {
        // A missing recordingEndpoint becomes the text "null"; otherwise this gives the element's
        // JSON text.
        return String.valueOf(new Gson().fromJson(created.get().body().string(), JsonObject.class).get("recordingEndpoint"));
    }

    @Test
    public void createServiceV3SendsNamePortAndSslConfig() throws Exception {
        VSEManagerClient sslClient = new VSEManagerClient(url, USER, PASSWORD, new VsSSLConfig("vs.p12", "ks", "key", "kp"));
        // The four calls cover a port alone, a port with SSL and a VsSSLConfig, SSL on a client
        // without a config (an empty object), and neither setting (no endpoint at all).
        assertEquals("{\"port\":\"8001\"}", recordingEndpoint(client.createServiceV3Async("V3Vse", "a.mar", "portOnly", "8001", false, archive(1))));
        assertEquals("{\"port\":\"8002\",\"useSSL\":true,\"sslConfig\":{\"keystoreFile\":\"vs.p12\",\"keystorePassword\":\"ks\",\"keyAlias\":\"key\",\"keyPassword\":\"kp\"}}",
                recordingEndpoint(sslClient.createServiceV3Async("V3Vse", "b.mar", "portAndSsl", "8002", true, archive(1))));
        assertEquals("{}", recordingEndpoint(client.createServiceV3Async("V3Vse", "c.mar", "sslWithoutConfig", null, true, archive(1))));
        assertEquals("null", recordingEndpoint(client.createServiceV3Async("V3Vse", "d.mar", "plain", null, null, archive(1))));
        assertNotNull(find("V3Vse", "plain"));
    }

    @Test
    public void updateServiceV3ReplacesTheArchiveOfAKnownService() throws Exception {
        deploy("UpdateVse", "upd");
        assertTrue(client.updateServiceV3Async("UpdateVse", "upd.mar", "upd", archive(42)).get().body().string().contains("\"bytes\":42"));
        // An unknown service gives 404 and is not created, unlike the create call.
        assertEquals(404, client.updateServiceV3Async("UpdateVse", "x.mar", "unknown", archive(1)).get().code());
    }

    @Test
    public void putSendsTheSettingsAsXml() throws Exception {
        deploy("PutVse", "cfg");
        VseVirtualService settings = new VseVirtualService();
        settings.setName("cfg");
        settings.setModelName("model2");
        settings.setCapacity(5);
        settings.setThinkScale(50);
        settings.setAutoRestartEnabled(true);
        settings.setExecutionMode("STAND_IN");
        assertEquals(200, client.put("PutVse", "cfg", settings).code());
        // The settings object carries no href, yet the stored href is unchanged after the update.
        assertEquals(url + "/api/Dcm/VSEs/PutVse/cfg/ model2 5 50 true STAND_IN", settings(find("PutVse", "cfg")));
    }

    @Test
    public void postActionStartsAndStopsOneService() throws Exception {
        deploy("ActionVse", "act");
        assertTrue(client.postAction("ActionVse", "act", "start").body().string().contains("\"state\":\"running\""));
        assertTrue(client.postAction("ActionVse", "act", "stop").body().string().contains("\"state\":\"stopped\""));
        // An action on an unknown name gives 404 and does not create the service.
        assertEquals(404, client.postAction("ActionVse", "unknown", "start").code());
    }

    @Test
    public void postActionStartsEachNamedService() throws Exception {
        deploy("BulkVse", "a");
        deploy("BulkVse", "b");
        JsonArray names = new JsonArray();
        names.add("a");
        names.add("b");
        String started = client.postAction("BulkVse", names, "start").body().string();
        // The answer array ends in "}]", so split keeps the last piece: two matches give three
        // pieces, and subtracting one gives 2.
        assertEquals(2, started.split("\"state\":\"running\"").length - 1);
    }

    @Test
    public void deleteRemovesTheService() throws Exception {
        deploy("DeleteVse", "gone");
        assertEquals(204, client.delete("DeleteVse", "gone").code());
        assertNull(find("DeleteVse", "gone"));
        // Deleting the same name again gives 404, so a second delete is reported rather than
        // ignored.
        assertEquals(404, client.delete("DeleteVse", "gone").code());
    }

    @Test
    public void urlHelpersReadTheVseServiceAndAction() {
        String service = "http://localhost:1505/api/Dcm/VSEs/VSE1/svc/";
        assertEquals("VSE1", VSEManagerClient.getVseServerName(service + "actions/start"));
        assertEquals("svc", VSEManagerClient.getVirtaulServiceName(service + "actions/start"));
        assertEquals("start", VSEManagerClient.getTargetAction(service + "actions/start"));
        assertEquals("svc", VSEManagerClient.getVirtaulServiceName(service));
        // A service URL with nothing after its slash gives an empty action, and one without that
        // slash throws.
        assertEquals("", VSEManagerClient.getTargetAction(service));
        try {
            VSEManagerClient.getVirtaulServiceName("http://localhost:1505/api/Dcm/VSEs/VSE1/svc");
            fail("no '/' after the service name");
        } catch (StringIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void authenticateChecksTheCredentials() throws Exception {
        // The Authorization header here carries the wrong password, so the 200 can only come from
        // the form credentials that authenticate sends.
        VSEManagerClientDelegate delegate = ServiceHelper.createService(VSEManagerClientDelegate.class, url + "/", null, new Gson(), null,
                new AuthorizationInterceptor(Credentials.basic(USER, "wrong")), ConsoleLogger.getInstance().getLoggingInterceptor());
        assertEquals(200, delegate.authenticate(USER, PASSWORD).execute().code());
        assertEquals(401, delegate.authenticate(USER, "wrong").execute().code());
    }
}

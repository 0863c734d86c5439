/*
 * Wraps the VSE Manager REST calls declared in VSEManagerClientDelegate. init must run first:
 * every constructor goes through it, and it builds the delegate that all other methods use. Sync
 * methods run the call on the caller's thread and return the Retrofit Response; the Async variants
 * read the upload stream on the caller's thread, then run the call on a single-use background
 * thread. Static helpers split a VSE URL into server, service and action names.
 */
package com.ca.devtest.vse.manager.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.itko.lisa.invoke.api.coordinator.VseList;
import com.itko.lisa.invoke.api.coordinator.VseVirtualService;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.ByteString;

import retrofit2.Call;
import retrofit2.Response;

public class VSEManagerClient {

    public static final String API_PREFIX = "/api/Dcm/VSEs/";
    private static final String SLASH_SUFFIX = "/";
    private static final String MULTIPART_FORM_DATA = "multipart/form-data";
    private static final String FILE = "file";

    /**
     * Always ends with "/" (init appends it), so the relative paths in the delegate resolve under
     * it and put() can join it with the prefix minus its leading slash.
     */
    private String baseUrl;
    private VSEManagerClientDelegate delegate;
    private AuthorizationInterceptor authenticationInterceptor;
    private HttpLoggingInterceptor loggingInterceptor;
    /**
     * Handed to ServiceHelper to configure the delegate's connection; vsSSLConfig is not, and is
     * only embedded in the V3 create request's JSON config.
     */
    private RegistrySSLConfig regSSLConfig;
    private VsSSLConfig vsSSLConfig;

    public VSEManagerClient(String baseUrl) {
        init(baseUrl, null, null, null, null);
    }

    public VSEManagerClient(String baseUrl, String username, String password) {
        init(baseUrl, username, password, null, null);
    }
    public VSEManagerClient(String baseUrl, String username, String password, VsSSLConfig sslConfig) {
        init(baseUrl, username, password, null, sslConfig);
    }

    public VSEManagerClient(String baseUrl, String username, String password, RegistrySSLConfig regSSLConfig, VsSSLConfig sslConfig) {
        init(baseUrl, username, password, regSSLConfig, sslConfig);
    }

    /**
     * Runs again if called after construction, replacing the delegate, interceptors and configs
     * together.
     */
    public void init(String baseUrl, String username, String password, RegistrySSLConfig regSSLConfig, VsSSLConfig sslConfig) {
        if (!baseUrl.endsWith(SLASH_SUFFIX)) {
            baseUrl = baseUrl + SLASH_SUFFIX;
        }
        this.baseUrl = baseUrl;
        this.regSSLConfig = regSSLConfig;
        this.vsSSLConfig = sslConfig;
        GsonBuilder gsonBuilder = new GsonBuilder();
        // VseList responses are parsed by VseListDeserializer instead of Gson's default reflective
        // mapping.
        gsonBuilder.registerTypeAdapter(VseList.class, new VseListDeserializer());
        Gson gson = gsonBuilder.create();
        String credentials = Credentials.basic(username, password);
        authenticationInterceptor = new AuthorizationInterceptor(credentials);
        loggingInterceptor = ConsoleLogger.getInstance().getLoggingInterceptor();
        // The delegate gets the Gson instance, the Basic-auth header interceptor and the shared
        // console logging interceptor, so every call it makes is authenticated and logged the same
        // way.
        delegate = ServiceHelper.createService(VSEManagerClientDelegate.class, baseUrl, regSSLConfig, gson, null, authenticationInterceptor, loggingInterceptor);
    }

    public RegistrySSLConfig getRegistrySSLConfig() {
        return this.regSSLConfig;
    }

    public VsSSLConfig getVsSSLConfig() {
        return this.vsSSLConfig;
    }

    public static String getVseServerName(String webTargetUrl) {
        int start = webTargetUrl.indexOf(API_PREFIX);
        int end = webTargetUrl.indexOf('/', start + API_PREFIX.length());
        return webTargetUrl.substring(start + API_PREFIX.length(), end);
    }

    /**
     * Takes the segment after the server name; "…/VSE1/svc/actions/start" gives "svc". A '/' must
     * follow the service name, so "…/VSE1/svc" alone throws.
     */
    public static String getVirtaulServiceName(String webTargetUrl) {
        int start = webTargetUrl.indexOf(API_PREFIX);
        int end = webTargetUrl.indexOf('/', start + API_PREFIX.length());
        start = end + 1;
        end = webTargetUrl.indexOf('/', start + 1);
        return webTargetUrl.substring(start, end);
    }

    /**
     * Returns everything after the last '/', e.g. "…/svc/actions/start" gives "start"; with no '/'
     * at all the whole string comes back.
     */
    public static String getTargetAction(String webTargetUrl) {
        int start = webTargetUrl.lastIndexOf('/');
        return webTargetUrl.substring(start + 1);
    }

    public VseList getVseList() throws IOException {
        Call<VseList> vseListCall = delegate.getVseList();
        Response<VseList> vseListResponse = vseListCall.execute();
        // Retrofit leaves body() null for a non-2xx reply, so callers get null rather than an
        // exception on an HTTP error.
        return vseListResponse.body();
    }

    public Response<ResponseBody> deployMar(String vseServer, String fileName, InputStream is) throws IOException {
        Buffer buffer = new Buffer();
        // Reads the whole stream into memory before the request is built; the stream is not closed
        // here.
        ByteString byteString = buffer.readFrom(is).readByteString();
        buffer.close();
        RequestBody fileRequestBody = RequestBody.create(MediaType.parse(MULTIPART_FORM_DATA), byteString);
        MultipartBody.Part bodyPart = MultipartBody.Part.createFormData(FILE, fileName, fileRequestBody);
        // Always asks the server to redeploy when the archive already exists.
        Call<ResponseBody> deployMarCall = delegate.deployMar(Boolean.TRUE, vseServer, bodyPart);
        return deployMarCall.execute();
    }

    public Response<Void> delete(String vseServer, String virtualService) throws IOException {
        Call<Void> deleteCall = delegate.delete(vseServer, virtualService);
        return deleteCall.execute();
    }

    public Response<ResponseBody> postAction(String vseServer, String virtualService, String action) throws IOException {
        Call<ResponseBody> postActionCall = delegate.postAction(vseServer, virtualService, action);
        return postActionCall.execute();
    }

    /**
     * The delegate appends "Services" to the action, so action "start" posts to
     * ".../VSE1/actions/startServices" with the array as body.
     */
    public Response<ResponseBody> postAction(String vseServer, JsonArray virtualServices, String action) throws IOException {
        Call<ResponseBody> postActionCall = delegate.postAction(vseServer, virtualServices, action);
        return postActionCall.execute();
    }

    public Response<ResponseBody> put(String vseServer, String virtualService, VseVirtualService vseVirtualService) throws IOException {
        String webTarget = String.format("%s%s%s/%s", baseUrl, API_PREFIX.substring(1), vseServer, virtualService);
        // Positional specifiers (%1$s…%7$s) tie each value to its element. %4$d and %5$d need
        // integral capacity and think-scale values, and %6$b prints true or false.
        String content = String.format(
                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
                        "<VirtualService xmlns=\"http://www.ca.com/lisa/invoke/v2.0\"" +
                        "\tname=\"%1$s\" type=\"application/vnd.ca.lisaInvoke.virtualService+xml\"" +
                        "\thref=\"%2$s\"" +
                        "\txsi:schemaLocation=\"http://www.ca.com/lisa/invoke/v2.0 VirtualService.xsd\"" +
                        "\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
                        "\t<ModelName>%3$s</ModelName>" +
                        "\t<Capacity>%4$d</Capacity>" +
                        "\t<ThinkScale>%5$d</ThinkScale>" +
                        "\t<AutoRestartEnabled>%6$b</AutoRestartEnabled>" +
                        "\t<ExecutionMode>%7$s</ExecutionMode></VirtualService>",
                vseVirtualService.getName(),
                webTarget,
                vseVirtualService.getModelName(),
                vseVirtualService.getCapacity(),
                vseVirtualService.getThinkScale(),
                vseVirtualService.isAutoRestartEnabled(),
                vseVirtualService.getExecutionMode());
        Call<ResponseBody> putCall = delegate.put(vseServer, virtualService, content);
        return putCall.execute();
    }

    public Future<Response<ResponseBody>> createServiceAsync(String vseServer, String fileName, InputStream is) throws IOException {
        Buffer buffer = new Buffer();
        // The stream is consumed here, before the task is submitted, so the caller may close it
        // once the method returns. A read failure throws IOException directly and does not arrive
        // through the Future.
        ByteString byteString = buffer.readFrom(is).readByteString();
        buffer.close();
        RequestBody zipRequestBody = RequestBody.create(MediaType.parse(MULTIPART_FORM_DATA), byteString);
        MultipartBody.Part zipPart = MultipartBody.Part.createFormData(FILE, fileName, zipRequestBody);
        Callable<Response<ResponseBody>> createServiceCallable = new Callable<Response<ResponseBody>>() {
            @Override
            public Response<ResponseBody> call() throws Exception {
                Call<ResponseBody> createServiceCall = delegate.createService(vseServer, zipPart);
                return createServiceCall.execute();
            }
        };
        // A fresh executor per call. shutdown() lets the one submitted task finish and then frees
        // the thread. An HTTP failure from execute() reaches the caller as an ExecutionException
        // from Future.get().
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<Response<ResponseBody>> future = executorService.submit(createServiceCallable);
        executorService.shutdown();
        return future;
    }

    // v3 create service api
    public Future<Response<ResponseBody>> createServiceV3Async(String vseServer, String fileName, String vsName, String port, Boolean useSSL, InputStream is) throws IOException {
        // fileRequestBody
        Buffer buffer = new Buffer();
        ByteString byteString = buffer.readFrom(is).readByteString();
        buffer.close();
        RequestBody zipRequestBody = RequestBody.create(MediaType.parse(MULTIPART_FORM_DATA), byteString);
        MultipartBody.Part zipPart = MultipartBody.Part.createFormData(FILE, fileName, zipRequestBody);

        // JSON config request body
        RequestBody config = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), getConfigData(vsName, port, useSSL, vsSSLConfig));

        Callable<Response<ResponseBody>> createServiceCallable = new Callable<Response<ResponseBody>>() {
            @Override
            public Response<ResponseBody> call() throws Exception {
                Call<ResponseBody> createServiceCall = delegate.createServiceV3(vseServer, config, zipPart);
                return createServiceCall.execute();
            }
        };
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<Response<ResponseBody>> future = executorService.submit(createServiceCallable);
        executorService.shutdown();
        return future;
    }

    private String getConfigData(final String vsName, final String port, final Boolean useSSL, final VsSSLConfig sslConfig) {
        // Builds the JSON by string concatenation. The opening part leaves transportProtocol and
        // the outer object open; they are closed together at the end.
        String configData = "{\"virtualService\":{\"version\":\"1\",\"name\":\"" + vsName + "\",\"description\":\"\",\"status\":\"\"}," +
            "\"transportProtocol\":{\"typeId\":\"HTTP\",\"basePath\":\"/\"," +
                "\"useGateway\":true,\"hostHeaderPassThrough\":false";

        // recordingEndpoint is added only if a port is given or SSL is requested. With useSSL true
        // but no sslConfig and no port, it comes out as an empty object {}.
        if (port != null || (useSSL != null && useSSL)) {
            configData += ",\"recordingEndpoint\":{";
            if (port != null) {
                configData += "\"port\": \"" + port + "\"";
            }
            if (useSSL != null && useSSL && sslConfig != null) {
                if (port != null) {
                    // The comma is needed only when a port entry precedes the SSL entries.
                    configData += ",";
                }
                configData += "\"useSSL\":true,\"sslConfig\":" + new Gson().toJson(sslConfig);
            }
            configData += "}";
        }
        // For example, name "svc", port "8080" and useSSL false give
        // ...,"hostHeaderPassThrough":false,"recordingEndpoint":{"port": "8080"}}}.
        configData += "}}";
        return configData;
    }

    // v3 update VS api
    public Future<Response<ResponseBody>> updateServiceV3Async(String vseServer, String fileName, String vsName, InputStream is) throws IOException {
        // fileRequestBody
        Buffer buffer = new Buffer();
        ByteString byteString = buffer.readFrom(is).readByteString();
        buffer.close();
        RequestBody zipRequestBody = RequestBody.create(MediaType.parse(MULTIPART_FORM_DATA), byteString);
        MultipartBody.Part zipPart = MultipartBody.Part.createFormData(FILE, fileName, zipRequestBody);

        Callable<Response<ResponseBody>> updateServiceCallable = new Callable<Response<ResponseBody>>() {
            @Override
            public Response<ResponseBody> call() throws Exception {
                // Unlike the V3 create call, the update sends only the archive, with no config
                // part; the service is named in the URL path.
                Call<ResponseBody> updateServiceCall = delegate.updateServiceV3(vseServer, vsName, zipPart);
                return updateServiceCall.execute();
            }
        };
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<Response<ResponseBody>> future = executorService.submit(updateServiceCallable);
        executorService.shutdown();
        return future;
    }

    public Future<VseList> getVseListAsync() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<VseList> future = executorService.submit(new Callable<VseList>() {
            @Override
            public VseList call() throws Exception {
                Response<VseList> response = delegate.getVseList().execute();
                // Unlike getVseList, checks isSuccessful itself, so the Future yields null on an
                // HTTP error response.
                return response.isSuccessful() ? response.body() : null;
            }
        });
        executorService.shutdown();
        return future;
    }
}

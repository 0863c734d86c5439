/*
 * Declares the VSE Manager HTTP endpoints as a Retrofit interface; VSEManagerClient builds an
 * implementation of it in init via ServiceHelper and calls each method synchronously. Every path
 * is relative, so it is resolved against the client's base URL. The api/Dcm paths address the DCM
 * VSE resources and the lisa-virtualize-invoke/api/v3 paths the V3 service API.
 */
package com.ca.devtest.vse.manager.client;

import com.google.gson.JsonArray;
import com.itko.lisa.invoke.api.coordinator.VseList;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface VSEManagerClientDelegate {

    String ACCEPT_VSE_LIST_JSON = "Accept: application/vnd.ca.lisaInvoke.vseList+json";
    String ACCEPT_VIRTUAL_SERVICE_JSON = "Accept: application/vnd.ca.lisaInvoke.virtualService+json";
    String CONTENT_TYPE_VIRTUAL_SERVICE_XML = "Content-Type: application/vnd.ca.lisaInvoke.virtualService+xml";
    String ACCEPT_JSON = "Accept: application/json";
    String CONTENT_TYPE_MULTIPART_FORMDATA = "Content-Type: multipart/form-data";

    /**
     * Sends the credentials as URL-encoded form fields, separate from the Basic-auth header that
     * the client's interceptor adds to every call.
     */
    @FormUrlEncoded
    @POST("api/Dcm/ACL/authenticateAndAuthorize")
    Call<ResponseBody> authenticate(@Field("username") String username, @Field("password") String password);

    @Headers(ACCEPT_VSE_LIST_JSON)
    @GET("api/Dcm/VSEs")
    Call<VseList> getVseList();

    @Multipart
    @Streaming
    @Headers(ACCEPT_VIRTUAL_SERVICE_JSON)
    @POST("api/Dcm/VSEs/{vseServer}/actions/deployMar")
    Call<ResponseBody> deployMar(@Part("redeployWhenExists") Boolean redeployWhenExists, @Path("vseServer") String vseServer, @Part MultipartBody.Part file);

    @DELETE("api/Dcm/VSEs/{vseServer}/{virtualService}")
    Call<Void> delete(@Path("vseServer") String vseServer, @Path("virtualService") String virtualService);

    @POST("api/Dcm/VSEs/{vseServer}/{virtualService}/actions/{action}")
    Call<ResponseBody> postAction(@Path("vseServer") String vseServer, @Path("virtualService") String virtualService, @Path("action") String action);

    /**
     * The literal "Services" follows the {action} placeholder, so the action value only supplies
     * the verb prefix.
     */
    @POST("api/Dcm/VSEs/{vseServer}/actions/{action}Services")
    Call<ResponseBody> postAction(@Path("vseServer") String vseServer, @Body JsonArray virtualServices, @Path("action") String action);

    /**
     * The body is the XML string built by VSEManagerClient.put; this header declares it as a
     * virtual-service XML document.
     */
    @Headers(CONTENT_TYPE_VIRTUAL_SERVICE_XML)
    @PUT("api/Dcm/VSEs/{vseServer}/{virtualService}")
    Call<ResponseBody> put(@Path("vseServer") String vseServer, @Path("virtualService") String virtualService, @Body String content);

    @Multipart
    @Headers(ACCEPT_VIRTUAL_SERVICE_JSON)
    @POST("api/Dcm/VSEs/{vseServer}/actions/createService")
    Call<ResponseBody> createService(@Path("vseServer") String vseServer, @Part MultipartBody.Part file);

    // v3 create service api
    @Multipart
    @Headers(ACCEPT_JSON)
    @POST("lisa-virtualize-invoke/api/v3/vses/{vseName}/services")
    Call<ResponseBody> createServiceV3(@Path("vseName") String vseName,@Part("config") RequestBody config, @Part MultipartBody.Part file);

    // v3 update VS api
    @Multipart
    @Headers(ACCEPT_JSON)
    @POST("lisa-virtualize-invoke/api/v3/vses/{vseName}/services/{virtualServiceName}")
    Call<ResponseBody> updateServiceV3(@Path("vseName") String vseName, @Path("virtualServiceName") String virtualServiceName, @Part MultipartBody.Part file);
}

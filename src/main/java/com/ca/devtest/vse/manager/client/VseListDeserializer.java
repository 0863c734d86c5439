/*
 * Turns the registry's VSE list JSON into VseList objects by hand. It walks the "Vse" array and,
 * inside each entry, the "VirtualService" array, copying seven fields per service through the
 * setters. Every field is read with get(...).getAsX(), so each key must be present: a missing key
 * gives a NullPointerException, and a key holding JSON null gives UnsupportedOperationException.
 */
package com.ca.devtest.vse.manager.client;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.itko.lisa.invoke.api.coordinator.Vse;
import com.itko.lisa.invoke.api.coordinator.VseList;
import com.itko.lisa.invoke.api.coordinator.VseVirtualService;

import java.lang.reflect.Type;

/**
 * Reads the registry's VSE list JSON, named as its XML: attributes "name" and "href", capitalised
 * elements, e.g. {"Vse":[{"name":"VSE1","VirtualService":[{"name":"svc","href":"…","ModelName":"svc",
 * "Capacity":1,"ThinkScale":100,"AutoRestartEnabled":false,"ExecutionMode":"EFFICIENT"}]}]}.
 */
public class VseListDeserializer implements JsonDeserializer<VseList> {

    @Override
    public VseList deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        VseList vseList = new VseList();
        // If the "Vse" key is missing, getAsJsonArray returns null and the loop throws. An empty
        // array gives an empty VseList.
        for (JsonElement vseElement : json.getAsJsonObject().getAsJsonArray("Vse")) {
            JsonObject vseObject = vseElement.getAsJsonObject();
            Vse vse = new Vse();
            vse.setName(vseObject.get("name").getAsString());
            // The same rule applies per VSE: an entry without "VirtualService" throws, while an
            // empty array leaves that VSE with no services.
            for (JsonElement serviceElement : vseObject.getAsJsonArray("VirtualService")) {
                JsonObject serviceObject = serviceElement.getAsJsonObject();
                VseVirtualService virtualService = new VseVirtualService();
                virtualService.setName(serviceObject.get("name").getAsString());
                virtualService.setHref(serviceObject.get("href").getAsString());
                virtualService.setModelName(serviceObject.get("ModelName").getAsString());
                virtualService.setCapacity(serviceObject.get("Capacity").getAsInt());
                virtualService.setThinkScale(serviceObject.get("ThinkScale").getAsInt());
                virtualService.setAutoRestartEnabled(serviceObject.get("AutoRestartEnabled").getAsBoolean());
                virtualService.setExecutionMode(serviceObject.get("ExecutionMode").getAsString());
                vse.getVirtualService().add(virtualService);
            }
            // Each VSE is added only after all its services are read, and VSEs keep their JSON
            // order.
            vseList.getVse().add(vse);
        }
        return vseList;
    }
}

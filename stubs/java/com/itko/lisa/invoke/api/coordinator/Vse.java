package com.itko.lisa.invoke.api.coordinator;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the registry server's Vse API type (the server's own is not published): one VSE
 * with its virtual services.
 */
public class Vse {

    private String name;
    private final List<VseVirtualService> virtualService = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<VseVirtualService> getVirtualService() {
        return virtualService;
    }
}

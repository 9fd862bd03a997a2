/*
 * Root of the service directory, pairing the global ServiceConfig with the list of Service
 * entries. Either is null if absent.
 */
package tv.simple.api.models.service;

import java.util.ArrayList;

public class ServiceDirectory
{
    private ServiceConfig globalConfig;
    private ArrayList<Service> services;

    public ArrayList<Service> getServices() {
        return services;
    }

    public ServiceConfig getGlobalConfig() {
        return globalConfig;
    }
}

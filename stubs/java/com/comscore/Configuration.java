/*
 * Stand-in for the comScore library's configuration (see Analytics): it keeps the publishers added.
 */
package com.comscore;

import java.util.ArrayList;
import java.util.List;

public class Configuration {
    private final List<PublisherConfiguration> publisherConfigurations = new ArrayList<>();

    public void addClient(PublisherConfiguration publisherConfiguration) {
        publisherConfigurations.add(publisherConfiguration);
    }

    public List<PublisherConfiguration> getPublisherConfigurations() {
        return publisherConfigurations;
    }
}

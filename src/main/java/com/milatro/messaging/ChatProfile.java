/*
 * Holds one chat profile's settings in public fields that other code fills in directly. Each
 * getter returns its field as stored. The class is Serializable, so a whole profile can be written
 * out and read back with Java serialization.
 */
package com.milatro.messaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChatProfile implements Serializable {

    public String profileId;
    public String portalId;
    public int projectId;
    public String language;
    public String background;
    public boolean autoCreateTicket;
    public String popupAnswerUrl;
    public int numberOfAgents;
    public String logoUrl;
    public boolean enabledBusinessHour;
    public String businessHourId;
    public String businessHour;
    /**
     * Declared as a raw ArrayList, while getQueues hands back the same list typed as List<Queue>,
     * so element types are not checked when this field is filled.
     */
    public ArrayList queues;
    public boolean facebookAsLivechat;
    public boolean zaloAsLivechat;

    /**
     * Returns profileId; there is no separate id field.
     */
    public String getId() {
        return profileId;
    }

    public String getPortalId() {
        return portalId;
    }

    public int getProjectId() {
        return projectId;
    }

    public String getLanguage() {
        return language;
    }

    public String getBackground() {
        return background;
    }

    public boolean isAutoCreateTicket() {
        return autoCreateTicket;
    }

    public String getPopupAnswerUrl() {
        return popupAnswerUrl;
    }

    public int getNumberOfAgents() {
        return numberOfAgents;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public boolean isEnabledBusinessHour() {
        return enabledBusinessHour;
    }

    public String getBusinessHourId() {
        return businessHourId;
    }

    public String getBusinessHour() {
        return businessHour;
    }

    public List<Queue> getQueues() {
        return queues;
    }

    public boolean isFacebookAsLivechat() {
        return facebookAsLivechat;
    }

    public boolean isZaloAsLivechat() {
        return zaloAsLivechat;
    }
}

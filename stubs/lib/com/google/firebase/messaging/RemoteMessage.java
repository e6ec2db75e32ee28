// Stand-in for a Firebase push message: "title" and "body" make its notification, "from" its
// sender, and the other extras its data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle extras;
    private final Map<String, String> data = new HashMap<>();
    /**
     * The sent time is when this object is built, unlike Firebase, which reports when the sender
     * sent the message.
     */
    private final long sentTime = System.currentTimeMillis();

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
        for (String key : extras.keySet()) {
            if (!key.equals("title") && !key.equals("body") && !key.equals("from")) {
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public String getTo() {
        return null;
    }

    public String getCollapseKey() {
        return null;
    }

    /**
     * Always null here, where Firebase gives the message id.
     */
    public String getMessageId() {
        return null;
    }

    public String getMessageType() {
        return null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public long getSentTime() {
        return sentTime;
    }

    public int getTtl() {
        return 0;
    }

    public Notification getNotification() {
        return extras.containsKey("title") || extras.containsKey("body") ? new Notification() : null;
    }

    public class Notification {
        public String getTitle() {
            return extras.getString("title");
        }

        public String getBody() {
            return extras.getString("body");
        }

        public String getTitleLocalizationKey() {
            return null;
        }

        public String getBodyLocalizationKey() {
            return null;
        }

        public String getClickAction() {
            return null;
        }

        public String getColor() {
            return null;
        }

        public String getIcon() {
            return null;
        }

        public String getSound() {
            return null;
        }

        public String getTag() {
            return null;
        }
    }
}

/*
 * Carries one log record from CollectorService to LogProvider.insertLog, in the constructor's
 * order uri, time, channel, type, name, info. There are no setters, so the no-argument constructor
 * leaves every field null.
 */
package app.collector.data;

import org.json.JSONObject;

public class LogEntry {
    private String uri;
    private String time;
    private String channel;
    private String type;
    private String name;
    /**
     * Turned into its string form only when inserted; a null stays null.
     */
    private JSONObject info;

    public LogEntry(){}


    public LogEntry(String uri, String time, String channel, String type, String name, JSONObject info) {
        this.time = time;
        this.uri = uri;
        this.channel = channel;
        this.type = type;
        this.name = name;
        this.info = info;
    }

    public String getChannel() {
        return channel;
    }

    public String getUri() {
        return uri;
    }

    public JSONObject getInfo() {
        return info;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }
}

/*
 * One team, filled either by Gson or by the constructors and setters, plus an isChecked flag that
 * callers use to track selection. getSupportedLanguages never returns null: when no languages were
 * read, it builds a placeholder list instead.
 */
package com.garvonor.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Team {

    private String id;
    private String name;
    private String nick;
    @SerializedName("logo_url")
    private String logoUrl;
    /**
     * This field has no annotation, so Gson reads it straight from the JSON key "theme_color".
     */
    private String theme_color;
    private String abbrev;
    @SerializedName("short_nick")
    private String shortNick;
    /**
     * isChecked is not annotated, so Gson would fill it only from a JSON key "isChecked";
     * otherwise it stays false until setSelected.
     */
    private boolean isChecked;
    @SerializedName("supported_languages")
    private List<String> supportedLanguages;

    /**
     * This constructor leaves theme_color, abbrev, shortNick and the selection flag at their
     * defaults.
     */
    public Team(String id, String name, String nick, String logoUrl, List<String> supportedLanguages) {
        super();
        this.id = id;
        this.name = name;
        this.nick = nick;
        this.logoUrl = logoUrl;
        this.supportedLanguages = supportedLanguages;
    }

    public String getTheme_color() {
        return theme_color;
    }

    public void setTheme_color(String theme_color) {
        this.theme_color = theme_color;
    }

    public String getAbbrev() {
        return abbrev;
    }

    public void setAbbrev(String abbrev) {
        this.abbrev = abbrev;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }


    public Team() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNick() {
        return nick;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     * Only the non-null values among id, name, nick, logoUrl, theme_color and abbrev are printed;
     * shortNick, selection and languages are left out. When abbrev is null, a trailing ", "
     * remains, as in "Team [id=7, name=X, ]".
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("Team [");
        if (id != null) {
            builder.append("id=").append(id).append(", ");
        }
        if (name != null) {
            builder.append("name=").append(name).append(", ");
        }
        if (nick != null) {
            builder.append("nick=").append(nick).append(", ");
        }
        if (logoUrl != null) {
            builder.append("logoUrl=").append(logoUrl).append(", ");
        }
        if (theme_color != null) {
            builder.append("theme_color=").append(theme_color).append(", ");
        }
        if (abbrev != null) {
            builder.append("abbrev=").append(abbrev);
        }

        builder.append("]");
        return builder.toString();
    }

    public String getShortNick() {
        return shortNick;
    }

    public void setShortNick(String shortNick) {
        this.shortNick = shortNick;
    }

    public boolean isSelected() {
        return isChecked;
    }

    public void setSelected(boolean isChecked) {
        this.isChecked = isChecked;
    }

	/*
     * Returns the team's supported languages, or a list holding a single empty string
	 * when none were given.
	 */

    public List<String> getSupportedLanguages() {
        // A fresh list is built on each call, so anything added to it does not stick to the team;
        // a stored list is returned as is.
        if (supportedLanguages == null) {
            List<String> placeholder = new ArrayList<String>();
            placeholder.add("");
            return placeholder;

        } else {
            return supportedLanguages;
        }
    }
}

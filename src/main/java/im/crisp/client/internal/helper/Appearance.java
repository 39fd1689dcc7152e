/*
 * Resolves the chat interface's colours and texts from resources. ThemeColor maps the colour name
 * in the cached website settings to a pair of colour resources and builds icon tints, while Labels
 * fetches the compose bar's strings. Neither keeps state of its own; every call reads resources,
 * or the cache, afresh.
 */
package im.crisp.client.internal.helper;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.core.content.ContextCompat;

import im.crisp.client.R;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

import java.util.Locale;

/**
 * Colours and labels of the chat interface.
 */
public final class Appearance {
  private Appearance() {
  }

  /**
   * Theme colours a website can pick in its settings.
   */
  public enum ThemeColor {
    BLUE(R.color.crisp_sdk_theme_blue_regular, R.color.crisp_sdk_theme_blue_shade100),
    GREEN(R.color.crisp_sdk_theme_green_regular, R.color.crisp_sdk_theme_green_shade100),
    RED(R.color.crisp_sdk_theme_red_regular, R.color.crisp_sdk_theme_red_shade100);

    /**
     * Resource ids, not colour values; getRegular and getShade100 resolve them against the Context
     * they are given.
     */
    private final int regular;
    private final int shade100;

    ThemeColor(int regular, int shade100) {
      this.regular = regular;
      this.shade100 = shade100;
    }

    /**
     * Returns the colour the cached settings name, or blue when they name none of the theme colours.
     */
    public static ThemeColor getThemeColor() {
      // getCachedInstance takes no context, and a null cache, settings object, options or colour
      // each lead to BLUE.
      ChatCache chatCache = ChatCache.getCachedInstance();
      SettingsEvent settings = chatCache != null ? chatCache.getSettings() : null;
      if (settings != null && settings.options != null && settings.options.color != null) {
        for (ThemeColor color : values()) {
          // The root locale keeps this independent of the device language, so "green" and "Green"
          // both give GREEN, while "teal" gives BLUE.
          if (color.name().equals(settings.options.color.toUpperCase(Locale.ROOT))) {
            return color;
          }
        }
      }
      return BLUE;
    }

    public int getRegular(Context context) {
      return ContextCompat.getColor(context, regular);
    }

    public int getShade100(Context context) {
      return ContextCompat.getColor(context, shade100);
    }

    /**
     * Every theme constant returns the same reverse colour.
     */
    public int getReverse(Context context) {
      return ContextCompat.getColor(context, R.color.crisp_sdk_theme_reverse);
    }

    /**
     * Returns the tint of a checkable icon: the given colour when checked, grey otherwise.
     */
    public static ColorStateList getCheckableIconTint(Context context, int checkedColor) {
      // A state list uses the first entry that matches, so the checked entry must come before the
      // empty catch-all set; if swapped, every state would show grey.
      return new ColorStateList(
          new int[][] {{android.R.attr.state_checked}, {}},
          new int[] {checkedColor, ContextCompat.getColor(context, R.color.crisp_sdk_icon_unchecked)});
    }
  }

  /**
   * Texts of the compose bar.
   */
  public static final class Labels {
    private Labels() {
    }

    public static String composeHint(Context context, boolean inputAllowed) {
      // Returns the disabled hint whenever input is not allowed.
      return context.getString(inputAllowed ? R.string.crisp_sdk_compose_hint : R.string.crisp_sdk_compose_hint_disabled);
    }

    public static String sendButton(Context context) {
      return context.getString(R.string.crisp_sdk_send);
    }

    public static String smileyButton(Context context) {
      return context.getString(R.string.crisp_sdk_smiley);
    }

    public static String attachmentButton(Context context) {
      return context.getString(R.string.crisp_sdk_attach);
    }

    public static String feedbackButton(Context context) {
      return context.getString(R.string.crisp_sdk_feedback);
    }

    public static String attachmentLoading(Context context) {
      return context.getString(R.string.crisp_sdk_attachment_loading);
    }

    public static String attachmentSending(Context context) {
      return context.getString(R.string.crisp_sdk_attachment_sending);
    }

    public static String attachmentTooLarge(Context context) {
      return context.getString(R.string.crisp_sdk_attachment_too_large);
    }

    public static String attachmentNotAllowed(Context context) {
      return context.getString(R.string.crisp_sdk_attachment_not_allowed);
    }

    public static String attachmentUploadFailed(Context context) {
      return context.getString(R.string.crisp_sdk_attachment_upload_failed);
    }

    public static String messageSendFailed(Context context) {
      return context.getString(R.string.crisp_sdk_message_send_failed);
    }
  }
}

/*
 * Static helpers that build and show the app's AlertDialog-based dialogs and hand the user's
 * answer back through listeners or SimpleCallbackParam callbacks. Nothing is returned to the
 * caller; each result arrives later, when a button or row is tapped. Most dialogs build their
 * views in code: createVerticalLayout stacks views at full width, createContainer wraps that stack
 * with padding in a ScrollView, and showWithKeyboard opens input dialogs with the soft keyboard
 * up. Choice lists map a tapped position back to a value through a parallel list or array built in
 * the same loop as the names, so the two must keep the same order. The settings dialogs write into
 * the AppSettings singleton on OK before calling back, and the Trackbook dialog reads the
 * TrackbookState singleton for its counts and visibility and writes the map choice into its files.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputType;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.OneRowImageAdapter;
import com.velsarel.android.app.gpxviewer.adapter.TwoRowsImageAdapter;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.callback.SimpleCallbackParam;
import com.velsarel.android.app.gpxviewer.enumeration.TrackGraphXAxis;
import com.velsarel.android.app.gpxviewer.enumeration.TrackLineDataGradientMode;
import com.velsarel.android.app.gpxviewer.model.Track;
import com.velsarel.android.app.gpxviewer.model.TracksFile;
import com.velsarel.android.app.gpxviewer.model.Waypoint;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;
import com.velsarel.android.app.gpxviewer.preference.Unit;
import com.velsarel.android.app.gpxviewer.wrapper.TTSWrapper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's dialogs: messages, choice lists, value input, editors of track file data, sharing and
 * the Trackbook account. The views of the dialogs without a layout file are built in code.
 */
public class Dialog extends DialogBase
{
    /**
     * Answer of the Trackbook login: the token on success, the message to show on failure.
     */
    public static class TrackbookLogin
    {
        public String mToken;
        public String mMsg;
    }

    /**
     * Gradient modes in the order of R.array.track_line_data_gradient_modes.
     */
    private static final TrackLineDataGradientMode[] GRADIENT_MODES =
    {
        TrackLineDataGradientMode.DYNAMIC,
        TrackLineDataGradientMode.FIXED,
        TrackLineDataGradientMode.CUSTOM_FIXED
    };

    // === MESSAGES ===

    public static void showOkDialog(ContextThemeWrapper context, int messageResId)
    {
        // Turns the resource into text here so that the full overload deals only with strings;
        // there is no title and there are no listeners.
        showOkDialog(context, null, context.getString(messageResId), null, null);
    }

    public static void showOkDialog(ContextThemeWrapper context, String message)
    {
        showOkDialog(context, null, message, null, null);
    }

    public static void showOkDialog(ContextThemeWrapper context, String title, String message)
    {
        showOkDialog(context, title, message, null, null);
    }

    public static void showOkDialog(ContextThemeWrapper context, int messageResId, DialogInterface.OnClickListener onOkClickListener,
                                    DialogInterface.OnCancelListener onCancelListener)
    {
        showOkDialog(context, null, context.getString(messageResId), onOkClickListener, onCancelListener);
    }

    public static void showOkDialog(ContextThemeWrapper context, String message, DialogInterface.OnClickListener onOkClickListener,
                                    DialogInterface.OnCancelListener onCancelListener)
    {
        showOkDialog(context, null, message, onOkClickListener, onCancelListener);
    }

    /**
     * Message with an OK button. The listeners may be null; the cancel one is called when the
     * dialog is left with back or a touch outside.
     */
    private static void showOkDialog(ContextThemeWrapper context, String title, String message, DialogInterface.OnClickListener onOkClickListener,
                                     DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // A null title is simply not set, so message-only dialogs show just the message and the
        // button.
        if (title != null)
            builder.setTitle(title);

        builder.setMessage(message);
        // OK calls the listener, if there is one, and closes the dialog; a null listener just
        // closes it.
        builder.setPositiveButton(R.string.dialog_button_ok, onOkClickListener);
        // A null cancel listener is accepted, so callers with nothing to do on back or an outside
        // touch pass null.
        builder.setOnCancelListener(onCancelListener);
        // show creates and displays the dialog in one step; the dialog is not kept, so nothing
        // here can dismiss it later.
        builder.show();
    }

    /**
     * Message asking to turn on the location, with a button opening the location settings.
     */
    public static void showEnableLocationDialog(final Activity activity, int messageResId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(messageResId);
        // The settings button leaves the app for the system location screen and does not report
        // back whether location was turned on.
        builder.setPositiveButton(R.string.dialog_button_settings, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Goes through the local startActivity, so a device without that settings screen
                // leaves the button doing nothing instead of throwing.
                startActivity(activity, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        // Cancel only closes the dialog; no callback is needed.
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        builder.show();
    }

    /**
     * Gives the list of a dialog some space above and below its items.
     */
    public static void setListPaddingInDialog(Context context, AlertDialog dialog)
    {
        // Only dialogs built from items or an adapter have a list view; for other dialogs this is
        // null and the method does nothing.
        ListView listView = dialog.getListView();

        if (listView != null)
        {
            // 8 dp converted to pixels with the screen's display metrics, so the gap looks the
            // same on every density.
            int padding = Util.dpToPx(context.getResources().getDisplayMetrics(), 8);
            // Keeps the existing side padding and replaces only the top and bottom.
            listView.setPadding(listView.getPaddingLeft(), padding, listView.getPaddingRight(), padding);
            // Without clipping, rows scroll through the padding instead of being cut off at its
            // edge, so the gap shows only at the two ends of the list.
            listView.setClipToPadding(false);
        }
    }

    // === CHOICE LISTS ===

    /**
     * List of the items with the checked one highlighted (-1 for none). A tap on an item closes
     * the dialog and calls the listener with its position.
     */
    public static void showListOneRowDialog(Activity activity, String title, String[] items, int checkedItem,
                                            DialogInterface.OnClickListener onClickListener)
    {
        // The checked position is passed on as given, so -1 highlights no row.
        showList(activity, title, new OneRowImageAdapter(activity, items, checkedItem, false, R.layout.row_one_row), onClickListener);
    }

    /**
     * As showListOneRowDialog, with an icon (tinted like the text) in each row.
     */
    public static void showListOneRowImageDialog(Activity activity, String title, String[] items, Integer[] imageResIds, int checkedItem,
                                                 DialogInterface.OnClickListener onClickListener)
    {
        showList(activity, title, new OneRowImageAdapter(activity, items, imageResIds, checkedItem, true, R.layout.row_one_row), onClickListener);
    }

    private static void showList(Activity activity, String title, ArrayAdapter<String> adapter, DialogInterface.OnClickListener onClickListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(title);
        // With setAdapter, a tap closes the dialog and hands the row position to the listener as
        // which.
        builder.setAdapter(adapter, onClickListener);
        // Cancel closes without calling the listener, so the caller hears nothing on cancel.
        builder.setNegativeButton(R.string.dialog_button_cancel, null);

        // The padding goes on the dialog returned by show, because the list view exists only once
        // the dialog has been created.
        setListPaddingInDialog(activity, builder.show());
    }

    /**
     * List of map items with their descriptions and images. A tap on an available item
     * highlights it and OK hands the highlighted position (-1 if none) to the listener; a tap on
     * an unavailable item closes the dialog and hands over its position at once.
     */
    public static void showMapItemsDialog(Activity activity, int titleResId, final AppSettings.MapItems mapItems,
                                          final DialogInterface.OnClickListener onClickListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Names, descriptions and the available and used flags are parallel arrays indexed by row;
        // the constructor with drawables is used only when the map items carry them.
        final TwoRowsImageAdapter adapter = mapItems.mDrawables != null
                ? new TwoRowsImageAdapter(activity, mapItems.mNames, mapItems.mDescs, mapItems.mDrawables, mapItems.mAvailable, mapItems.mUsed, false, R.layout.row_two_rows_image, null)
                : new TwoRowsImageAdapter(activity, mapItems.mNames, mapItems.mDescs, mapItems.mAvailable, mapItems.mUsed, false, R.layout.row_two_rows_image, null);

        // A ListView of its own instead of setAdapter keeps the dialog open on a tap, so an
        // available row can be highlighted before OK.
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);

        builder.setTitle(titleResId);
        builder.setView(listView);
        // OK ignores its own button id and reports the highlighted row instead.
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Passes the highlighted position in place of the button id, -1 when nothing was
                // highlighted, as the method comment states.
                onClickListener.onClick(dialog, adapter.getHighlighted());
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);

        // The dialog has to exist before the row listener is set, because a tap on an unavailable
        // row dismisses it.
        final AlertDialog dialog = builder.show();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Unavailable rows cannot be highlighted: they close the dialog and report their
                // position at once, without OK.
                if (!mapItems.mAvailable[position])
                {
                    dialog.dismiss();
                    onClickListener.onClick(dialog, position);
                }
                else
                {
                    // Moves the highlight to the tapped row; notifyDataSetChanged redraws the rows
                    // so the previous highlight disappears.
                    adapter.setHighlighted(position);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Choice of the X axis of the track graphs.
     */
    public static void showTrackGraphXAxisDialog(Activity activity, final SimpleCallbackParam<TrackGraphXAxis> onSelectCallback)
    {
        // The checked row is the ordinal of the current setting and a tapped row is turned back
        // through values()[which], so the string array must list the X axes in enum order; for
        // example the second row becomes TrackGraphXAxis.values()[1].
        showListOneRowDialog(activity,
                activity.getString(R.string.settings_item_track_route_graph_x_axis_name),
                activity.getResources().getStringArray(R.array.track_graph_x_axis),
                AppSettings.getInstance().mTrackGraphXAxis.ordinal(),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onSelectCallback.call(TrackGraphXAxis.values()[which]);
                    }
                });
    }

    /**
     * Choice of the track data of the graph on the map; the callback gets the data index, -1 for
     * none.
     */
    public static void showGraphWithDataDialog(Activity activity, SimpleCallbackParam<Integer> onSelectCallback)
    {
        // Without a track every data is listed, "none" is appended, and the data now shown on the
        // map graph is the checked row.
        showGraphWithDataDialog(activity, null, R.string.settings_item_track_route_show_graph_data_name,
                AppSettings.getInstance().mTrackMapGraphData, false, true, onSelectCallback);
    }

    /**
     * Choice of a track data (Track.DATA_*) with the selected one highlighted. With onlyWithData
     * the data the track has no values of are left out; with withNone the list ends with "none",
     * passed on as -1.
     */
    public static void showGraphWithDataDialog(Activity activity, Track track, int titleResId, int selectedData,
                                               boolean onlyWithData, boolean withNone, final SimpleCallbackParam<Integer> onSelectCallback)
    {
        // The array holds one name per data index, followed by the name of "none" as its last
        // entry.
        String[] trackDataNames = activity.getResources().getStringArray(R.array.track_data);
        ArrayList<String> names = new ArrayList<>();
        // Parallel to names: row i shows names.get(i) and stands for data dataIndices.get(i).
        final ArrayList<Integer> dataIndices = new ArrayList<>();

        for (int i = 0; i < Track.DATA_COUNT; i++)
        {
            // A null track lists every data even with onlyWithData, since there is nothing to
            // test.
            if (!onlyWithData || track == null || track.hasData(i))
            {
                names.add(trackDataNames[i]);
                dataIndices.add(i);
            }
        }

        // The last name of the array is the one of "none".
        if (withNone)
        {
            names.add(trackDataNames[trackDataNames.length - 1]);
            dataIndices.add(Track.DATA_NONE);
        }

        // indexOf turns the selected data into its row; a data that was left out, or DATA_NONE
        // without withNone, gives -1 and no row is checked. For example, if the track has no data
        // 1, data 2 sits in row 1.
        showListOneRowDialog(activity, activity.getString(titleResId), names.toArray(new String[0]), dataIndices.indexOf(selectedData),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Maps the tapped row back through the parallel list: in the example above
                        // row 1 passes data 2, and with withNone the last row passes DATA_NONE.
                        onSelectCallback.call(dataIndices.get(which));
                    }
                });
    }

    /**
     * Choice of a waypoint symbol among the ones mapped to icons; the callback gets the symbol.
     */
    public static void showWaypointSymbolDialog(Activity activity, Waypoint waypoint, final SimpleCallbackParam<String> onSelectCallback)
    {
        Resources resources = activity.getResources();
        final ArrayList<String> symbols = new ArrayList<>();
        ArrayList<Drawable> icons = new ArrayList<>();

        // Rows follow the iteration order of the symbol map's keys; symbols is filled in the same
        // loop, so a tapped row finds its symbol by position.
        for (String symbol : AppSettings.getInstance().mWaypointSymbolIcons.keySet())
        {
            // The "default" key is not offered as a choice.
            if (symbol.equals("default"))
                continue;

            // Each symbol maps to an icon reference that getBitmapAndFilePath loads; only the
            // bitmap, first, is used here.
            Pair<Bitmap, String> bitmapAndFilePath = Waypoint.getBitmapAndFilePath(activity, resources,
                    AppSettings.getInstance().mWaypointSymbolIcons.get(symbol));

            symbols.add(symbol);
            icons.add(new BitmapDrawable(resources, bitmapAndFilePath.first));
        }

        // A waypoint whose symbol is not among the keys gives -1, so no row is checked.
        showList(activity, activity.getString(R.string.waypoints_info_waypoint_symbol),
                new OneRowImageAdapter(activity, symbols.toArray(new String[0]), icons.toArray(new Drawable[0]), symbols.indexOf(waypoint.mSymbol), false, R.layout.row_one_row),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onSelectCallback.call(symbols.get(which));
                    }
                });
    }

    /**
     * List of links; a tap opens one.
     */
    public static void showLinksDialog(final Activity activity, final String[] links)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // The title format takes the number of links.
        builder.setTitle(String.format(activity.getString(R.string.dialog_links), links.length));
        builder.setItems(links, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Text.openLink gets the tapped link; like any setItems list, the dialog closes
                // after the tap.
                Text.openLink(activity, links[which]);
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);

        setListPaddingInDialog(activity, builder.show());
    }

    // === VALUE INPUT ===

    public static void showEnterTextInputDialog(Activity activity, String title, String text, SimpleCallbackParam<EditText> onPositiveClickCallback)
    {
        // Single-line free text.
        showInputDialog(activity, title, text, InputType.TYPE_CLASS_TEXT, onPositiveClickCallback);
    }

    public static void showEnterMultilineTextInputDialog(Activity activity, String title, String text, SimpleCallbackParam<EditText> onPositiveClickCallback)
    {
        // Multi-line text that starts sentences with a capital letter.
        showInputDialog(activity, title, text, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                onPositiveClickCallback);
    }

    public static void showEnterIntegerNumberInputDialog(Activity activity, String title, String text, SimpleCallbackParam<EditText> onPositiveClickCallback)
    {
        // Digits only, with no sign and no decimal point.
        showInputDialog(activity, title, text, InputType.TYPE_CLASS_NUMBER, onPositiveClickCallback);
    }

    public static void showEnterDecimalNumberInputDialog(Activity activity, String title, String text, SimpleCallbackParam<EditText> onPositiveClickCallback)
    {
        // The keyboard also allows a minus sign and a decimal point; parsing and range checks are
        // left to the callback.
        showInputDialog(activity, title, text, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED,
                onPositiveClickCallback);
    }

    /**
     * One input field filled with the text; OK hands the field to the callback, which reads and
     * checks the value itself.
     */
    private static void showInputDialog(Activity activity, String title, String text, int inputType, final SimpleCallbackParam<EditText> onPositiveClickCallback)
    {
        // The callback receives the field itself, not its text, and reads getText when OK is
        // pressed.
        final EditText editText = new EditText(activity);
        editText.setInputType(inputType);
        editText.setText(text);
        // Puts the cursor after the given text so that typing appends to it.
        editText.setSelection(editText.getText().length());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(title);
        // Wrapped so the field gets the usual content padding and scrolls if needed.
        builder.setView(createContainer(activity, editText));
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                onPositiveClickCallback.call(editText);
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);

        // Opens with the soft keyboard already visible.
        showWithKeyboard(builder);
    }

    /**
     * Seek bar from min to max starting at value; OK hands the position above min to the callback
     * (value - min).
     */
    public static void showSeekBarDialog(Activity activity, String title, int value, final int min, int max,
                                         final SimpleCallbackParam<Integer> onPositiveClickCallback)
    {
        final TextView textViewValue = new TextView(activity);
        // The label starts at the value clamped into [min, max], matching the clamped seek bar
        // position below.
        textViewValue.setText(String.valueOf(Math.max(min, Math.min(max, value))));

        final SeekBar seekBar = new SeekBar(activity);
        // A SeekBar counts from 0, so the range is shifted by min: min 5 and max 50 give positions
        // 0 to 45.
        seekBar.setMax(max - min);
        // Clamps the start position into 0 to max - min: with min 5 and max 50, a value of 60
        // gives 45 and a value of 2 gives 0.
        seekBar.setProgress(Math.max(0, Math.min(max - min, value - min)));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Adds min back so the label shows the real value; position 45 shows 50.
                textViewValue.setText(String.valueOf(progress + min));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(title);
        builder.setView(createContainer(activity, textViewValue, seekBar));
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Hands over the shifted position, so the callback adds min itself: 45 stands for
                // 50.
                onPositiveClickCallback.call(seekBar.getProgress());
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        builder.show();
    }

    /**
     * Date and then time of the date time, shown in the time zone of the position (or of the time
     * zone setting without it); the callback gets the picked date time.
     */
    public static void showDateTimeDialog(final Activity activity, DateTime dateTime, LatLng latLng, final SimpleCallbackParam<DateTime> onPositiveClickCallback)
    {
        // The zone is chosen once; both pickers and the rebuilt date time use it, so the picked
        // wall-clock time is read in the same zone the user saw.
        final DateTimeZone timeZone = Unit.getTimeZone(dateTime, latLng, false, false);
        // The same instant expressed in that zone; its fields seed the two pickers.
        final DateTime zonedDateTime = dateTime.withZone(timeZone);

        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, final int year, final int month, final int dayOfMonth)
            {
                // The time picker opens only after a date is set, so cancelling the date picker
                // ends the flow without a callback.
                TimePickerDialog timePickerDialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                    {
                        // DatePicker months count from 0 and Joda months from 1, hence month + 1:
                        // March arrives as 2 and becomes 3. Seconds are kept from the original
                        // time because the pickers have none, and this constructor sets
                        // milliseconds to 0.
                        onPositiveClickCallback.call(new DateTime(year, month + 1, dayOfMonth, hourOfDay, minute, zonedDateTime.getSecondOfMinute(), timeZone));
                    }
                }, zonedDateTime.getHourOfDay(), zonedDateTime.getMinuteOfHour(), AppSettings.getInstance().mHour24Format);

                timePickerDialog.show();
            }
        }, zonedDateTime.getYear(), zonedDateTime.getMonthOfYear() - 1, zonedDateTime.getDayOfMonth());

        datePickerDialog.show();
    }

    // === TRACK FILE DATA ===

    /**
     * Editor of the links; OK hands the non-empty ones to the callback.
     */
    public static void showEditLinksDialog(final Activity activity, ArrayList<String> links, final LayoutInflater layoutInflater,
                                           final SimpleCallbackParam<ArrayList<String>> onPositiveClickCallback)
    {
        // Holds one inflated row per link; rows are added and removed while the dialog is open.
        final LinearLayout linearLayoutLinks = new LinearLayout(activity);
        linearLayoutLinks.setOrientation(LinearLayout.VERTICAL);

        Button buttonAddLink = new Button(activity);
        buttonAddLink.setText(R.string.dialog_button_add_link);

        // The fields of the rows present, in display order; OK reads only this list, so a removed
        // row must leave it too.
        final ArrayList<EditText> editTextLinks = new ArrayList<>();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Initial count only; each added or removed row sets the title again.
        builder.setTitle(String.format(activity.getString(R.string.dialog_links), links.size()));
        builder.setView(createContainer(activity, linearLayoutLinks, buttonAddLink));
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ArrayList<String> newLinks = new ArrayList<>();

                // Each field is trimmed, and fields that end up empty are dropped, so an all-blank
                // editor hands an empty list to the callback.
                for (EditText editTextLink : editTextLinks)
                {
                    String link = editTextLink.getText().toString().trim();

                    if (!link.equals(""))
                        newLinks.add(link);
                }

                onPositiveClickCallback.call(newLinks);
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);

        // create instead of show, because the row callback below needs the dialog to retitle it
        // and the soft input mode must be set before showing.
        final AlertDialog dialog = builder.create();

        // Adds one editable link row; the remove button takes it away again. The title counts the
        // rows.
        final SimpleCallbackParam<String> addLinkCallback = new SimpleCallbackParam<String>()
        {
            @Override
            public void call(String link)
            {
                // Inflated without a parent, so the vertical layout's default layout params apply
                // when the row is added.
                final RelativeLayout relativeLayoutLink = (RelativeLayout) layoutInflater.inflate(R.layout.layout_embed_link, null);
                final EditText editTextLink = relativeLayoutLink.findViewById(R.id.editTextLink);
                Button buttonRemoveLink = relativeLayoutLink.findViewById(R.id.buttonRemoveLink);

                // A null link, from the add button, leaves the field empty.
                if (link != null)
                    editTextLink.setText(link);

                buttonRemoveLink.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Removes the field from the list read on OK and the row from the view,
                        // then recounts the title.
                        editTextLinks.remove(editTextLink);
                        linearLayoutLinks.removeView(relativeLayoutLink);
                        dialog.setTitle(String.format(activity.getString(R.string.dialog_links), editTextLinks.size()));
                    }
                });

                editTextLinks.add(editTextLink);
                linearLayoutLinks.addView(relativeLayoutLink);
                // The title shows the current number of rows, blank ones included.
                dialog.setTitle(String.format(activity.getString(R.string.dialog_links), editTextLinks.size()));
            }
        };

        // The existing links become rows before the dialog is shown, in their original order.
        for (String link : links)
            addLinkCallback.call(link);

        buttonAddLink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addLinkCallback.call(null);
            }
        });

        // The dialog resizes when the keyboard opens so the rows and the add button stay
        // reachable.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
    }

    /**
     * Editor of the author: name, e-mail and link (in this order in the array).
     */
    public static void showEditAuthorDialog(Activity activity, String[] author, LayoutInflater layoutInflater, SimpleCallbackParam<String[]> onPositiveClickCallback)
    {
        // The three labels and input types pair by index with the author array, which must hold
        // three values.
        showEditFieldsDialog(activity, R.string.dialog_author, author,
                new int[] {R.string.dialog_author_name, R.string.dialog_author_email, R.string.dialog_author_link},
                new int[] {InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI},
                onPositiveClickCallback);
    }

    /**
     * Editor of the copyright: author, year and licence (in this order in the array).
     */
    public static void showEditCopyrightDialog(Activity activity, String[] copyright, LayoutInflater layoutInflater, SimpleCallbackParam<String[]> onPositiveClickCallback)
    {
        // The year field takes digits only; the other two take words and a link.
        showEditFieldsDialog(activity, R.string.dialog_copyright, copyright,
                new int[] {R.string.dialog_copyright_author, R.string.dialog_copyright_year, R.string.dialog_copyright_license},
                new int[] {InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI},
                onPositiveClickCallback);
    }

    /**
     * One labelled field per value; OK hands the edited values, in the same order, to the
     * callback.
     */
    private static void showEditFieldsDialog(Activity activity, int titleResId, String[] values, int[] labelResIds, int[] inputTypes,
                                             final SimpleCallbackParam<String[]> onPositiveClickCallback)
    {
        // values, labelResIds and inputTypes are read at the same index and must have the same
        // length.
        final EditText[] editTexts = new EditText[values.length];
        // Labels and fields alternate: the label of value i sits at 2i and its field at 2i + 1.
        View[] views = new View[values.length * 2];

        for (int i = 0; i < values.length; i++)
        {
            TextView textViewLabel = new TextView(activity);
            textViewLabel.setText(labelResIds[i]);

            editTexts[i] = new EditText(activity);
            editTexts[i].setInputType(inputTypes[i]);
            // A null value leaves an empty field.
            editTexts[i].setText(values[i]);

            views[i * 2] = textViewLabel;
            views[i * 2 + 1] = editTexts[i];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(titleResId);
        builder.setView(createContainer(activity, views));
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String[] newValues = new String[editTexts.length];

                for (int i = 0; i < editTexts.length; i++)
                    newValues[i] = editTexts[i].getText().toString().trim();

                onPositiveClickCallback.call(newValues);
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);

        showWithKeyboard(builder);
    }

    // === SETTINGS ===

    /**
     * Track data that colours the track line and its colour gradient: the mode, the value range of
     * the custom mode and the number of colours. OK stores them in the settings and calls the
     * callback.
     */
    public static void showTrackLineDataDialog(Activity activity, LayoutInflater layoutInflater, final SimpleCallback onPositiveClickCallback)
    {
        // Nothing is written before OK, so Cancel leaves the settings untouched.
        final AppSettings settings = AppSettings.getInstance();
        final String[] trackDataNames = activity.getResources().getStringArray(R.array.track_data);

        TextView textViewData = new TextView(activity);
        textViewData.setText(R.string.dialog_track_line_data_data);

        final Spinner spinnerData = createSpinner(activity, trackDataNames);
        // No data (-1) maps to the last entry, the name of "none"; with five names that is
        // position 4, and any other value is used as the position.
        spinnerData.setSelection(settings.mTrackLineData == -1 ? trackDataNames.length - 1 : settings.mTrackLineData);

        TextView textViewGradientMode = new TextView(activity);
        textViewGradientMode.setText(R.string.dialog_track_line_data_gradient_mode);

        final Spinner spinnerGradientMode = createSpinner(activity, activity.getResources().getStringArray(R.array.track_line_data_gradient_modes));

        TextView textViewMinValue = new TextView(activity);
        textViewMinValue.setText(R.string.dialog_track_line_data_min_value);

        final EditText editTextMinValue = new EditText(activity);
        editTextMinValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editTextMinValue.setText(String.format(AppSettings.LOCALE, "%s", settings.mTrackLineDataGradientModeMinValue));

        TextView textViewMaxValue = new TextView(activity);
        textViewMaxValue.setText(R.string.dialog_track_line_data_max_value);

        final EditText editTextMaxValue = new EditText(activity);
        editTextMaxValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editTextMaxValue.setText(String.format(AppSettings.LOCALE, "%s", settings.mTrackLineDataGradientModeMaxValue));

        final String numColorsFormat = activity.getString(R.string.dialog_track_line_data_num_colors);
        final TextView textViewNumColors = new TextView(activity);

        // Between 2 and 20 colours.
        final SeekBar seekBarNumColors = new SeekBar(activity);
        seekBarNumColors.setMax(18);
        seekBarNumColors.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Turns the position back into a colour count: position 5 shows 7.
                textViewNumColors.setText(String.format(numColorsFormat, progress + 2));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        // Stores the colour count minus 2, clamped to 0 to 18: 7 colours gives 5, and 1 colour
        // gives 0, which means 2 colours.
        seekBarNumColors.setProgress(Math.max(0, Math.min(18, settings.mTrackLineDataGradientNumColors - 2)));
        // Set here because setProgress fires no change event when the position does not move, for
        // example when the setting gives position 0.
        textViewNumColors.setText(String.format(numColorsFormat, seekBarNumColors.getProgress() + 2));

        // The value range is used by the custom mode only.
        spinnerGradientMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The spinner position indexes GRADIENT_MODES, whose order must match the mode
                // names; the range fields are editable only for the custom mode.
                boolean custom = GRADIENT_MODES[position] == TrackLineDataGradientMode.CUSTOM_FIXED;
                editTextMinValue.setEnabled(custom);
                editTextMaxValue.setEnabled(custom);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Selects the position of the stored mode; if none matches, the spinner keeps its first
        // entry.
        for (int i = 0; i < GRADIENT_MODES.length; i++)
        {
            if (GRADIENT_MODES[i] == settings.mTrackLineDataGradientMode)
                spinnerGradientMode.setSelection(i);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.settings_item_track_route_line_data_name);
        builder.setView(createContainer(activity, textViewData, spinnerData, textViewGradientMode, spinnerGradientMode,
                textViewMinValue, editTextMinValue, textViewMaxValue, editTextMaxValue, textViewNumColors, seekBarNumColors));
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                int dataPosition = spinnerData.getSelectedItemPosition();
                // The last entry stands for no data and is stored as -1; every other position is
                // the data index itself.
                settings.mTrackLineData = (dataPosition == trackDataNames.length - 1) ? -1 : dataPosition;
                settings.mTrackLineDataGradientMode = GRADIENT_MODES[spinnerGradientMode.getSelectedItemPosition()];
                // Position 0 to 18 back to 2 to 20 colours.
                settings.mTrackLineDataGradientNumColors = seekBarNumColors.getProgress() + 2;

                // A value that does not parse keeps the previous one.
                try
                {
                    float minValue = Float.parseFloat(editTextMinValue.getText().toString());
                    float maxValue = Float.parseFloat(editTextMaxValue.getText().toString());

                    // Both bounds are stored together or not at all: min 10 and max 5 keep the old
                    // range, and so does a field that fails to parse. The range is written
                    // whatever mode is chosen.
                    if (maxValue > minValue)
                    {
                        settings.mTrackLineDataGradientModeMinValue = minValue;
                        settings.mTrackLineDataGradientModeMaxValue = maxValue;
                    }
                }
                catch (NumberFormatException ignored)
                {
                }

                // Called after every setting has been written, so the callback sees the new
                // values.
                onPositiveClickCallback.call();
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        builder.show();
    }

    /**
     * Whether the off-track warning is also spoken, with a test of the speech.
     */
    public static void showOffTrackWarningVoiceNotificationDialog(Activity activity, LayoutInflater layoutInflater, final SimpleCallback onPositiveClickCallback)
    {
        // The callback writes the checkbox state into the setting before the caller's callback
        // runs; Cancel writes nothing.
        showVoiceNotificationDialog(activity, R.string.settings_item_gps_off_track_warning_voice_notification_name,
                AppSettings.getInstance().mOffTrackWarningVoiceNotification, new SimpleCallbackParam<Boolean>()
                {
                    @Override
                    public void call(Boolean enabled)
                    {
                        AppSettings.getInstance().mOffTrackWarningVoiceNotification = enabled;
                        onPositiveClickCallback.call();
                    }
                });
    }

    /**
     * Whether the waypoint notification is also spoken, with a test of the speech.
     */
    public static void showWaypointNotificationVoiceNotificationDialog(Activity activity, LayoutInflater layoutInflater, final SimpleCallback onPositiveClickCallback)
    {
        showVoiceNotificationDialog(activity, R.string.settings_item_gps_waypoint_notification_voice_notification_name,
                AppSettings.getInstance().mWaypointNotificationVoiceNotification, new SimpleCallbackParam<Boolean>()
                {
                    @Override
                    public void call(Boolean enabled)
                    {
                        AppSettings.getInstance().mWaypointNotificationVoiceNotification = enabled;
                        onPositiveClickCallback.call();
                    }
                });
    }

    /**
     * A switch for a voice notification and a field with a button that speaks its text. The speech
     * engine runs while the dialog is open. OK hands the switch state to the callback.
     */
    private static void showVoiceNotificationDialog(final Activity activity, int nameResId, boolean enabled, final SimpleCallbackParam<Boolean> onPositiveClickCallback)
    {
        // A speech engine for this dialog alone, started at open and released on each of the three
        // ways the dialog closes.
        final TTSWrapper ttsWrapper = new TTSWrapper();
        ttsWrapper.init(activity, true);

        final CheckBox checkBoxEnabled = new CheckBox(activity);
        checkBoxEnabled.setText(nameResId);
        checkBoxEnabled.setChecked(enabled);

        final EditText editTextTestTTS = new EditText(activity);
        // A sample sentence containing the app name; it can be edited before testing.
        editTextTestTTS.setText(String.format(activity.getString(R.string.dialog_quit_rate), activity.getString(R.string.app_name)));

        Button buttonTestTTS = new Button(activity);
        buttonTestTTS.setText(R.string.dialog_button_test);
        buttonTestTTS.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checked on each tap: -1 and -2 lead to the two messages below, and any other
                // answer speaks the text.
                int ttsInfo = ttsWrapper.isLanguageAvailable(AppSettings.getInstance().getLocale());

                if (ttsInfo == -1)
                {
                    showOkDialog(activity, R.string.dialog_tts_not_available_connect_to_internet);
                    return;
                }
                else if (ttsInfo == -2)
                {
                    showOkDialog(activity, R.string.dialog_tts_not_available_unsupported_language);
                    return;
                }

                // Speaks whatever the field holds at the time of the tap.
                ttsWrapper.speak(activity, editTextTestTTS.getText().toString());
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(nameResId);
        builder.setView(createContainer(activity, checkBoxEnabled, editTextTestTTS, buttonTestTTS));
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Released before the callback; Cancel and back or an outside touch release it
                // too.
                ttsWrapper.deinit();
                onPositiveClickCallback.call(checkBoxEnabled.isChecked());
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ttsWrapper.deinit();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                ttsWrapper.deinit();
            }
        });
        builder.show();
    }

    // === SHARING ===

    public static void showShareFileDialog(Activity activity, File file)
    {
        // The type is guessed from the file name's extension.
        showShareFileDialog(activity, file, getMimeType(file));
    }

    public static void showShareFileDialog(Activity activity, File file, String mimeType)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        // A content URI from Text.getUriForFile, which the receiving app reads through the
        // permission granted below.
        intent.putExtra(Intent.EXTRA_STREAM, Text.getUriForFile(activity, file));
        // Without this flag the chosen app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // A chooser appears every time instead of a remembered default app.
        startActivity(activity, Intent.createChooser(intent, activity.getString(R.string.dialog_button_share)));
    }

    public static void showShareFilesDialog(Activity activity, ArrayList<File> files)
    {
        ArrayList<Uri> uris = new ArrayList<>();

        for (File file : files)
            uris.add(Text.getUriForFile(activity, file));

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // Files of mixed types share the wildcard type.
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(activity, Intent.createChooser(intent, activity.getString(R.string.dialog_button_share)));
    }

    public static void showShareTextDialog(Activity activity, String text)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Text is passed inline, so no URI permission is needed.
        intent.putExtra(Intent.EXTRA_TEXT, text);

        startActivity(activity, Intent.createChooser(intent, activity.getString(R.string.dialog_button_share)));
    }

    private static String getMimeType(File file)
    {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Looks up the lowercased part after the last dot: "walk.GPX" looks up "gpx"; a name
        // without a dot skips the lookup.
        String mimeType = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(AppSettings.LOCALE)) : null;

        return mimeType != null ? mimeType : "*/*";
    }

    // === TRACKBOOK ===

    /**
     * The Trackbook account: log in with e-mail and password, or, when logged in, the last
     * synchronization with a button to synchronize again, log out, and whether the Trackbook
     * tracks and waypoints are shown on the map. OK applies the map choice and calls
     * onPositiveClickCallback; Cancel calls onCancelCallback. The e-mail and password fill the
     * login fields when not null.
     */
    public static void showTrackbookDialog(final Activity activity, LayoutInflater layoutInflater, String email, String password,
                                           final SimpleCallback onPositiveClickCallback, final SimpleCallback onCancelCallback)
    {
        // A shared message line, hidden at first and handed to the login listener below.
        final TextView textViewMsg = new TextView(activity);
        textViewMsg.setVisibility(View.GONE);

        // Login
        final EditText editTextEmail = new EditText(activity);
        editTextEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editTextEmail.setHint(R.string.dialog_trackbook_email);
        editTextEmail.setText(email);

        final EditText editTextPassword = new EditText(activity);
        editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editTextPassword.setHint(R.string.dialog_trackbook_password);
        editTextPassword.setText(password);

        Button buttonLogin = new Button(activity);
        buttonLogin.setText(R.string.dialog_button_login);

        // Login group, shown only while logged out.
        final LinearLayout linearLayoutAccountLogin = createVerticalLayout(activity, editTextEmail, editTextPassword, buttonLogin);

        // Logged in
        final TextView textViewLastSynchronization = new TextView(activity);
        // The last synchronization time from TrackbookState, or "not available" while it is still
        // 0, meaning no synchronization has succeeded.
        textViewLastSynchronization.setText(String.format(activity.getString(R.string.dialog_trackbook_last_synchronzation),
                TrackbookState.getInstance().mLastSynchronizationTime > 0L
                        ? Unit.formatTime(activity, TrackbookState.getInstance().mLastSynchronizationTime, null, true, true, false)
                        : activity.getString(R.string.other_not_available)));

        final Button buttonSynchronize = new Button(activity);
        buttonSynchronize.setText(R.string.dialog_button_synchronize);

        // Indeterminate and hidden until a synchronization runs; it goes to the synchronize
        // listener together with the button.
        final ProgressBar progressBarSynchronize = new ProgressBar(activity);
        progressBarSynchronize.setIndeterminate(true);
        progressBarSynchronize.setVisibility(View.GONE);

        Button buttonLogout = new Button(activity);
        buttonLogout.setText(R.string.dialog_button_logout);

        final LinearLayout linearLayoutAccountLogout = createVerticalLayout(activity, textViewLastSynchronization, buttonSynchronize, progressBarSynchronize, buttonLogout);

        // Show on map
        final List<TracksFile> trackbookTracksFiles = TrackbookState.getInstance().getTracksFiles().mTracksFiles;
        // Starts true and is ANDed over the files, so a box is ticked only when every file shows
        // its items; with no files both boxes stay ticked.
        boolean tracksVisible = true;
        boolean waypointsVisible = true;

        for (TracksFile tracksFile : trackbookTracksFiles)
        {
            tracksVisible &= tracksFile.mTracksVisible;
            // One file with hidden waypoints is enough to untick the waypoints box for all of
            // them.
            waypointsVisible &= tracksFile.mWaypointsVisible;
        }

        final CheckBox checkBoxShowOnMapTracks = new CheckBox(activity);
        // The counts come from the Trackbook files as they are when the dialog opens.
        checkBoxShowOnMapTracks.setText(String.format(activity.getString(R.string.dialog_trackbook_show_on_map_tracks),
                TrackbookState.getInstance().getTracksFiles().getTracksCount()));
        checkBoxShowOnMapTracks.setChecked(tracksVisible);

        final CheckBox checkBoxShowOnMapWaypoints = new CheckBox(activity);
        checkBoxShowOnMapWaypoints.setText(String.format(activity.getString(R.string.dialog_trackbook_show_on_map_waypoints),
                TrackbookState.getInstance().getTracksFiles().getWaypointsCount()));
        checkBoxShowOnMapWaypoints.setChecked(waypointsVisible);

        final LinearLayout linearLayoutShowOnMap = createVerticalLayout(activity, checkBoxShowOnMapTracks, checkBoxShowOnMapWaypoints);

        // Shows the login group while logged out, and the account and map groups while logged in.
        final SimpleCallback updateVisibility = new SimpleCallback()
        {
            @Override
            public void call()
            {
                boolean loggedIn = AppSettings.getInstance().isLoggedInTrackbook();

                linearLayoutAccountLogin.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
                linearLayoutAccountLogout.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
                linearLayoutShowOnMap.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
            }
        };
        // Run once before showing so the dialog opens with the right groups.
        updateVisibility.call();

        // The login listener gets the entered e-mail and password, the language of the app locale,
        // the account and map views and the message line.
        buttonLogin.setOnClickListener(new LoginClickListener(activity, editTextEmail, editTextPassword, AppSettings.getInstance().getLocale().getLanguage(),
                buttonSynchronize, progressBarSynchronize, textViewLastSynchronization, checkBoxShowOnMapTracks, checkBoxShowOnMapWaypoints,
                linearLayoutAccountLogin, linearLayoutAccountLogout, linearLayoutShowOnMap, textViewMsg));

        // The synchronize listener gets the button, the progress bar, the last-time line and the
        // two map checkboxes.
        buttonSynchronize.setOnClickListener(new SynchronizeClickListener(buttonSynchronize, progressBarSynchronize, activity,
                textViewLastSynchronization, checkBoxShowOnMapTracks, checkBoxShowOnMapWaypoints));

        buttonLogout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clears the token and redraws the groups from isLoggedInTrackbook; the Trackbook
                // files and the synchronization time stay as they are.
                AppSettings.getInstance().mTrackbookJwtToken = "";
                updateVisibility.call();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.main_activity_menu_trackbook);
        // The message comes first, then the groups; updateVisibility has already hidden the ones
        // that do not apply.
        builder.setView(createContainer(activity, textViewMsg, linearLayoutAccountLogin, linearLayoutAccountLogout, linearLayoutShowOnMap));
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Fetches the files again at OK instead of using the list taken at open;
                // synchronize replaces the file inside that same list, so a file downloaded while
                // the dialog was open also gets the choice.
                for (TracksFile tracksFile : TrackbookState.getInstance().getTracksFiles().mTracksFiles)
                {
                    tracksFile.mTracksVisible = checkBoxShowOnMapTracks.isChecked();
                    tracksFile.mWaypointsVisible = checkBoxShowOnMapWaypoints.isChecked();
                }

                if (onPositiveClickCallback != null)
                    onPositiveClickCallback.call();
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (onCancelCallback != null)
                    onCancelCallback.call();
            }
        });
        // Back and outside touches run the same cancel callback as the Cancel button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (onCancelCallback != null)
                    onCancelCallback.call();
            }
        });

        // Called on the builder before show, so whatever it adds is part of the dialog that opens.
        addTrackbookDialogButtons(activity, builder);

        builder.show();
    }

    // === VIEWS ===

    /**
     * Vertical layout of the views with the usual dialog content padding.
     */
    private static View createContainer(Context context, View... views)
    {
        // Stacks the views inside 20 dp of padding at the sides, half of that on top and none at
        // the bottom.
        LinearLayout linearLayout = createVerticalLayout(context, views);
        int padding = Util.dpToPx(context.getResources().getDisplayMetrics(), 20);
        linearLayout.setPadding(padding, padding / 2, padding, 0);

        // A ScrollView takes a single child, hence the layout around the views; long forms such as
        // the line data dialog scroll on small screens.
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(linearLayout);

        return scrollView;
    }

    private static LinearLayout createVerticalLayout(Context context, View... views)
    {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Each view fills the width and takes only the height it needs.
        for (View view : views)
            linearLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        return linearLayout;
    }

    private static Spinner createSpinner(Context context, String[] items)
    {
        Spinner spinner = new Spinner(context);
        // The platform's plain layouts for the closed spinner and its drop-down rows.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        return spinner;
    }

    private static void showWithKeyboard(AlertDialog.Builder builder)
    {
        AlertDialog dialog = builder.create();
        // The window exists only after create; asking for a visible keyboard makes the dialog open
        // with it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    private static void startActivity(Activity activity, Intent intent)
    {
        try
        {
            // A missing handler is ignored, so the button or chooser simply does nothing.
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException ignored)
        {
        }
    }
}

/*
 * The app's one screen, built from the Ui.kt kit inside AppBackdrop and scrolled as a single
 * column: the selected dial's preview, the dial chips, the option toggles, the theme, the floating
 * dial and the updates. Every control writes DialPrefs (or FloatingDial) first and then bumps the
 * local state it shows, so the stored value is the truth and the screen only mirrors it. A change
 * that alters the drawn dial bumps settingsRev, which is one of the preview's keys, and refreshes
 * the home-screen widgets on a background thread.
 */
package com.app.dialclock

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Calendar

/** One option toggle: the DialPrefs key it stores under, its labels and its current value. */
private class Option(val key: String, val title: String, val sub: String, val on: Boolean)

/**
 * Seeds its remembered state once from DialPrefs and FloatingDial on first composition, then keeps
 * the stored values and the local mirrors in step through the control callbacks below; the
 * remembered values are rebuilt from storage only if the screen leaves the composition and comes
 * back.
 */
@Composable
fun DialApp() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // The chip order is taken once, so chips don't jump around as selecting counts uses.
    val dials = remember { DialPrefs.ordered(ctx) }
    /**
     * Takes the stored selection once; afterwards only the chip callback changes it.
     */
    var selectedId by remember { mutableStateOf(DialPrefs.selectedId(ctx)) }
    // Bumped on every stored option change; the settings below and the preview are keyed on it.
    var settingsRev by remember { mutableIntStateOf(0) }
    /**
     * Re-reads the stored options only when settingsRev changes, so the options list below shows a
     * toggle's new value on the recomposition after changed() bumps the counter.
     */
    val settings = remember(settingsRev) { DialPrefs.settings(ctx) }
    // Wall-clock minute, advanced at each minute boundary so the preview shows the current time.
    var minute by remember { mutableLongStateOf(System.currentTimeMillis() / 60_000L) }
    /**
     * Runs once for as long as DialApp stays composed and is cancelled when it leaves.
     */
    LaunchedEffect(Unit) {
        while (true) {
            // Sleeps to the next whole minute rather than a flat 60 s, so the tick does not drift:
            // at 12:00:42.300 the remainder is 42 300 ms, so it waits 17 700 ms.
            delay(60_000L - System.currentTimeMillis() % 60_000L)
            minute = System.currentTimeMillis() / 60_000L
        }
    }
    /**
     * Falls back to the first dial when the stored id is not in the list, so DialPrefs.ordered
     * must return at least one dial.
     */
    val dial = dials.firstOrNull { it.id == selectedId } ?: dials.first()

    /**
     * Used by the option toggles only; the chip callback refreshes the widgets without bumping the
     * counter, because the preview's key already includes the dial id.
     */
    fun changed() {
        settingsRev++
        DialWidgetProvider.refreshAllAsync(ctx)
    }

    var floatingOn by remember { mutableStateOf(FloatingDial.isOn(ctx)) }

    /**
     * These are kept as MutableState holders, not delegates, so CheckForUpdatesAction and
     * downloadAndInstall can write to them directly and the update card recomposes.
     */
    val checking = remember { mutableStateOf(false) }
    val update = remember { mutableStateOf<UpdateCheck.Release?>(null) }
    val updateProgress = remember { mutableStateOf<Int?>(null) }
    val updateError = remember { mutableStateOf(false) }
    /**
     * Version the user dismissed with Later; the card stays hidden only while the found release
     * has exactly this version.
     */
    var hiddenVersion by remember { mutableStateOf(DialPrefs.hiddenUpdateVersion(ctx)) }
    val updateNotifOn = remember { mutableStateOf(DialPrefs.getSetting(ctx, DialPrefs.KEY_UPDATE_NOTIF, false)) }
    var beta by remember { mutableStateOf(DialPrefs.getSetting(ctx, DialPrefs.KEY_UPDATE_BETA, false)) }
    // The answer needs no handling here: the flag stays as stored, and without the permission the
    // background check simply posts nothing.
    val notifPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Rebuilt on every recomposition from the current settings; the list order is the order the
     * toggles appear in.
     */
    val options = listOf(
        Option(DialPrefs.KEY_GLASS, "Crystal glass", "A glass reflection over the face", settings.glass),
        Option(DialPrefs.KEY_SHADOW, "Shadows", "Hands cast a soft shadow", settings.shadow),
        Option(DialPrefs.KEY_SECOND, "Second hand", "Show the seconds", settings.secondHand),
        Option(DialPrefs.KEY_DATEWIN, "Date window", "Day of the month on the face", settings.dateWindow),
        Option(DialPrefs.KEY_HOUR24, "24-hour time", "Digital dials count to 24", settings.hour24),
        Option(DialPrefs.KEY_BRAND, "Brand mark", "The maker's name on the face", settings.brand),
        Option(DialPrefs.KEY_TICKS, "Minute track", "Minute ticks around the edge", settings.minuteTrack),
        Option(DialPrefs.KEY_STRAP, "Strap", "Draw the watch strap", settings.strap),
        Option(DialPrefs.KEY_RESPONSIVE, "Responsive", "Fit the dial to the widget's shape", settings.responsive),
        Option(DialPrefs.KEY_SHOW_WEATHER, "Weather", "Temperature and sky on the face", settings.showWeather),
        Option(DialPrefs.KEY_SHOW_BATTERY, "Battery", "Battery level on the face", settings.showBattery),
        Option(DialPrefs.KEY_SWEEP, "Sweeping seconds", "The second hand glides", settings.sweepSecond),
        Option(DialPrefs.KEY_DAY_NIGHT_AUTO, "Day and night", "The face follows the time of day", settings.dayNightAuto),
        Option(DialPrefs.KEY_AURORA, "Aurora", "A colour wash behind the face", settings.aurora),
    )

    AppBackdrop {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)
        ) {
            ScreenTitle(stringResource(R.string.app_name), dial.name)
            Spacer(Modifier.height(16.dp))

            SurfaceCard(Modifier.fillMaxWidth()) {
                // The lambda reads DialPrefs.settings again rather than the remembered settings,
                // and weather is added in the same call. It renders a 720 px square on each change
                // of the keys: a new dial, an option change, or a minute tick.
                AsyncBitmapImage(
                    render = {
                        DialRenderer.render(dial, 720, Calendar.getInstance(), DialWeather.enrich(ctx, DialPrefs.settings(ctx)))
                    },
                    contentDescription = dial.name,
                    modifier = Modifier.fillMaxWidth().height(240.dp),
                    keys = listOf(dial.id, settingsRev, minute),
                )
            }
            Spacer(Modifier.height(20.dp))

            SectionLabel("Dials", "${dials.size}")
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (d in dials) {
                    // Store first, then update the local id, then refresh the widgets, so the
                    // widgets read the new selection.
                    ChipPill(d.name, d.id == dial.id) {
                        DialPrefs.select(ctx, d.id)
                        selectedId = d.id
                        DialWidgetProvider.refreshAllAsync(ctx)
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            HairlineDivider()
            Spacer(Modifier.height(20.dp))

            SectionLabel("Options")
            // Each toggle writes its own key and then calls changed(), so the preview and the
            // widgets redraw with the stored value.
            for (o in options) {
                ToggleRow(o.title, o.sub, o.on) {
                    DialPrefs.setSetting(ctx, o.key, it)
                    changed()
                }
            }
            Spacer(Modifier.height(20.dp))
            HairlineDivider()
            Spacer(Modifier.height(20.dp))

            SectionLabel("Theme")
            for (t in AppTheme.values()) {
                // The row is marked when it matches Ui.theme, which Ui.select sets; this screen
                // keeps no theme state of its own.
                RadioRow(t.label, t.blurb, Ui.theme == t) { Ui.select(ctx, t) }
            }
            Spacer(Modifier.height(20.dp))
            HairlineDivider()
            Spacer(Modifier.height(20.dp))

            SectionLabel("Floating dial")
            ToggleRow("Floating dial", "The selected dial over other apps", floatingOn) { on ->
                if (on) {
                    FloatingDial.start(ctx)
                    // start stores the choice even without permissions; the user is sent to the
                    // first missing one: overlay, then usage access once, then accessibility.
                    val prefs = DialPrefs.prefs(ctx)
                    // Checked before the when block, so a dial that already has usage access or
                    // accessibility sends the user nowhere once overlay permission is granted.
                    val homeDetection = FloatingDial.hasUsageAccess(ctx) || FloatingDial.isAccessibilityEnabled(ctx)
                    // Branches are tried in order; only the first missing permission opens a
                    // settings page, so a user with no permissions at all sees only the overlay
                    // page on this tap.
                    when {
                        !FloatingDial.canDraw(ctx) -> ctx.safeStartActivity(
                            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}")),
                            "Can't open overlay settings",
                        )
                        homeDetection -> Unit
                        !prefs.getBoolean(FloatingDial.KEY_USAGE_PROMPT_SHOWN, false) -> {
                            // The flag is saved before the page opens, so the usage page is
                            // offered once even if it fails to open, and later taps go to
                            // accessibility settings.
                            prefs.edit().putBoolean(FloatingDial.KEY_USAGE_PROMPT_SHOWN, true).apply()
                            ctx.safeStartActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), "Can't open usage access settings")
                        }
                        else -> ctx.safeStartActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), "Can't open accessibility settings")
                    }
                } else {
                    FloatingDial.stop(ctx)
                }
                // Mirrors the requested state whether or not the permissions were granted,
                // matching the choice that start stored.
                floatingOn = on
            }
            // Read on every recomposition, so the line follows the toggle.
            Text(FloatingDial.debugStatus(ctx), color = Ui.TextLow, fontSize = 11.sp, lineHeight = 15.sp)
            Spacer(Modifier.height(20.dp))
            HairlineDivider()
            Spacer(Modifier.height(20.dp))

            SectionLabel("Updates")
            // The label and the enabled state both follow checking, so a second check can't start
            // while one is running.
            PillButton(
                if (checking.value) "Checking…" else "Check for updates",
                onClick = CheckForUpdatesAction(scope, checking, ctx, update),
                enabled = !checking.value,
            )
            Spacer(Modifier.height(8.dp))
            // Storing the flag and asking for notification permission are left to
            // UpdateNotifListener, which gets the launcher and the state to flip.
            ToggleRow("Update notifications", "Tell me when a new version is out", updateNotifOn.value,
                UpdateNotifListener(ctx, notifPermLauncher, updateNotifOn))
            // Stored, but changed() is not called, since this flag does not affect how the dial is
            // drawn.
            ToggleRow("Beta releases", "Pre-release versions count too", beta) {
                DialPrefs.setSetting(ctx, DialPrefs.KEY_UPDATE_BETA, it)
                beta = it
            }

            val release = update.value
            // Captured into a local val so the smart cast to non-null holds inside the card's
            // lambdas.
            if (release != null && release.version != hiddenVersion) {
                Spacer(Modifier.height(12.dp))
                SurfaceCard(Modifier.fillMaxWidth(), selected = true) {
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Update available", color = Ui.TextHi, fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            TagLabel(release.version)
                        }
                        for (note in release.notes) {
                            Text("• $note", color = Ui.TextMid, fontSize = 12.sp, lineHeight = 16.sp)
                        }
                        val progress = updateProgress.value
                        // An error takes priority over progress. A null progress means nothing is
                        // running and shows no line, 42 gives "Downloading… 42%", and any negative
                        // value shows the installer line.
                        val status = when {
                            updateError.value -> "Couldn't download or install the update."
                            progress == null -> null
                            progress >= 0 -> "Downloading… $progress%"
                            else -> "Opening the installer…"
                        }
                        if (status != null) {
                            Spacer(Modifier.height(6.dp))
                            Text(status, color = Ui.TextHi, fontSize = 12.sp)
                        }
                        Spacer(Modifier.height(12.dp))
                        // Install clears the error and sets progress to 0 before launching, so
                        // "Downloading… 0%" appears and the button disables at once, even before
                        // the coroutine starts.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Disabled while a download runs; after an error it may be tried again.
                            PillButton("Install", enabled = progress == null || updateError.value, onClick = {
                                updateError.value = false
                                updateProgress.value = 0
                                scope.launch { downloadAndInstall(ctx, release, updateProgress, updateError, update) }
                            })
                            // Saves the dismissed version and mirrors it locally so the card
                            // disappears at once; a release with a different version string will
                            // show the card again.
                            PillButton("Later", filled = false, onClick = {
                                DialPrefs.hideUpdate(ctx, release.version)
                                hiddenVersion = release.version
                            })
                        }
                    }
                }
            }
        }
    }
}

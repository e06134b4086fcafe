/*
 * Renders a full-screen music player with a sidebar of pages and playlists, a scrolling main pane
 * and a bottom player bar, and routes mouse and key input through the same layout. One static
 * PlaybackController is shared by every instance of the screen. It is ticked from client ticks as
 * well as from rendering, and playAutomaticEvent drives it with event music while no screen is
 * open. The library comes from MusicLibrary with per-track metadata overrides applied, then is
 * grouped into album and artist maps. Playlists, likes, recents, event rules and settings live in
 * a MusicPlayerConfig.State that is saved after each change. Click code repeats the drawing
 * geometry by hand, and track rows are hit-tested against areas recorded during the last render,
 * so drawing and click code must change together.
 */
package dev.ob8y.overtune.client.music;

import com.mojang.blaze3d.platform.InputConstants;

import dev.ob8y.overtune.client.music.model.MusicTrack;
import dev.ob8y.overtune.client.music.model.RepeatMode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class AdvancedMusicPlayerScreen extends Screen {
    /**
     * Opaque ARGB colours used as the palette by every draw method; a few extra colours, such as
     * the active-row tint and the warning orange, are written inline where they are used.
     */
    private static final int BG = 0xFF121212;
    private static final int SIDEBAR = 0xFF050505;
    private static final int SURFACE = 0xFF1E1E1E;
    private static final int SURFACE_HOVER = 0xFF2A2A2A;
    private static final int BAR = 0xFF181818;
    private static final int DIVIDER = 0xFF2B2B2B;
    private static final int ACCENT = 0xFF4F9D5D;
    private static final int TEXT = 0xFFEAE7DE;
    private static final int MUTED = 0xFF9b9b9b;
    private static final int DIM = 0xFF666666;

    /**
     * Layout sizes in GUI pixels. SIDEBAR_W splits the sidebar from the content, and PLAYER_H is
     * the height of the bottom bar, which both drawing and clicking keep content out of. ROW_H is
     * the pitch of track rows and CARD is the side of a home-page card.
     */
    private static final int SIDEBAR_W = 168;
    private static final int PLAYER_H = 78;
    private static final int SEARCH_H = 30;
    private static final int ROW_H = 24;
    private static final int CARD = 86;
    /**
     * Button numbers compared against MouseButtonEvent.button(): 0 for the left button and 1 for
     * the right.
     */
    private static final int LEFT_BUTTON = 0;
    private static final int RIGHT_BUTTON = 1;
    /**
     * This order sets the Events page list, the Event Soundtrack submenu and the indexes
     * clickEvents maps clicks to. Each key also needs a case in eventTracks, eventRank, eventLabel
     * and eventHelp, or it falls to their defaults: no fallback tracks and the label Event.
     */
    private static final List<String> EVENT_KEYS = List.of(
        "rain", "thunder", "end_dragon", "wither", "underwater", "deep_cave", "danger",
        "night", "first_sunrise", "first_nether", "ancient_city", "first_elytra", "homecoming", "credits"
    );

    /**
     * parent is reopened by onClose, config is loaded once per screen and written back by save(),
     * and playback is the shared controller from playbackFor.
     */
    private final Screen parent;
    private final MusicPlayerConfig.State config;
    private final PlaybackController playback;

    /**
     * Rebuilt together by reloadLibrary: tracks keeps library load order, and albums and artists
     * map each name to its tracks in first-seen order.
     */
    private List<MusicTrack> tracks = List.of();
    private Map<String, List<MusicTrack>> albums = Map.of();
    private Map<String, List<MusicTrack>> artists = Map.of();
    /**
     * Created in init. The rename box and the five metadata boxes start hidden and uneditable and
     * are shown only while a rename or a metadata edit is active.
     */
    private EditBox searchBox;
    private EditBox renameBox;
    private EditBox metadataTitleBox;
    private EditBox metadataArtistBox;
    private EditBox metadataAlbumBox;
    private EditBox metadataDurationBox;
    private EditBox metadataCoverBox;

    /**
     * Page shown in the main pane. The selected album, artist and playlist name the subject of the
     * detail and playlist pages, and each may be null.
     */
    private View view = View.HOME;
    private String selectedAlbum;
    private String selectedArtist;
    private String selectedPlaylist;

    /**
     * Event picked on the Events page; ensureSelectedEvent resets it to the first key whenever it
     * is not in EVENT_KEYS.
     */
    private String selectedEvent = "rain";
    /**
     * One of title, album, duration or index, matching the keys passed to header(); sortedTracks
     * treats any other value as title.
     */
    private String sortKey = "title";
    private boolean sortAscending = true;
    /**
     * Pixel offsets: scroll moves the main page content up, and sidebarScroll moves the playlist
     * list inside the sidebar.
     */
    private int scroll;
    private int sidebarScroll;
    /**
     * Shown under the seek bar until statusUntilMs, a wall-clock time that status() sets 2200 ms
     * ahead.
     */
    private String statusMessage = "";
    private long statusUntilMs;
    /**
     * Pointer position from the last render; startRename uses the y value to place the rename box
     * near where the menu was opened.
     */
    private int lastMouseX;
    private int lastMouseY;
    /**
     * Null when no menu is open; mouseClicked closes the menu by setting this back to null.
     */
    private ContextMenu contextMenu;
    /**
     * Name of the playlist being renamed, or null. While it is set, clicks and Enter or Escape are
     * redirected to finish or cancel the rename.
     */
    private String renamingPlaylist;
    /**
     * Reorder state for the playlist page. A left press on a row arms draggedTrack, the first drag
     * event sets draggingPlaylistTrack, and only then does release move the track, so a press and
     * release without movement leaves the playlist unchanged.
     */
    private MusicTrack draggedTrack;
    private int draggedFromIndex = -1;
    private boolean draggingPlaylistTrack;
    /**
     * Rectangles of the track rows drawn in the last frame. The list is cleared at the start of
     * each render and filled by drawTrackTable, and every row click, drag and row menu is tested
     * against it, so nothing matches before the first frame.
     */
    private final List<RowHitArea> renderedRowHits = new ArrayList<>();
    /**
     * Track whose metadata editor is open, or null. While it is set, the editor acts as a modal
     * layer that takes every click.
     */
    private MusicTrack editingMetadataTrack;

    /**
     * Static so playback keeps running after the screen closes, and so a new screen instance picks
     * up the same queue and position.
     */
    private static PlaybackController sharedPlayback;
    /**
     * Album cover textures keyed by the normalised names that albumKey produces.
     */
    private static final Map<String, Identifier> ALBUM_TEXTURES = buildAlbumTextures();

    /**
     * Loads config, takes the shared controller and pushes the saved volume, vanilla-music and
     * fade settings into it, then builds the library. requireNonNull makes construction fail
     * outright when there is no client instance.
     */
    public AdvancedMusicPlayerScreen(Screen parent) {
        super(Component.literal("Overtune"));
        this.parent = parent;
        this.config = MusicPlayerConfig.load();
        this.playback = playbackFor(Objects.requireNonNull(Minecraft.getInstance()));
        configurePlayback(playback, config);
        reloadLibrary();
    }

    /**
     * Creates the controller on the first call that has a client and returns that same one
     * afterwards. It returns null only when none exists yet and client is null.
     */
    private static PlaybackController playbackFor(Minecraft client) {
        if (sharedPlayback == null && client != null) {
            sharedPlayback = new PlaybackController(client);
        }
        return sharedPlayback;
    }

    /**
     * Copies stored volume, vanilla-music suppression and fade settings into the controller. It
     * runs when a screen opens and before each automatic event, so changes made in the UI also
     * reach event playback.
     */
    private static void configurePlayback(PlaybackController playback, MusicPlayerConfig.State state) {
        if (playback == null || state == null) {
            return;
        }
        playback.setVolume(state.playerVolume);
        playback.setSuppressVanillaMusic(state.settings.suppressVanillaMusic);
        playback.setFadeSettings(state.settings.audioFades, state.settings.fadeDurationMs);
    }

    /**
     * Advances playback on each client tick, including while no screen is open. It does nothing
     * until some caller has created the controller.
     */
    public static void clientTick(Minecraft client) {
        if (sharedPlayback != null) {
            sharedPlayback.tick();
        }
    }

    /**
     * Plays event music without the screen. Reads config state fresh, gives up when event rules
     * are off, and leaves an unpaused current track alone when the event's rule has replaceCurrent
     * false; a missing rule does not block. The picked list is queued from its first track, which
     * is then marked recent, shown in a toast and saved. Returns true once a queue was started,
     * even if nothing is then reported as playing.
     */
    public static boolean playAutomaticEvent(Minecraft client, String eventKey) {
        if (client == null || eventKey == null || eventKey.isBlank()) {
            return false;
        }
        MusicPlayerConfig.State state = MusicPlayerConfig.load();
        if (!state.settings.eventRulesEnabled) {
            return false;
        }
        PlaybackController controller = playbackFor(client);
        if (controller == null) {
            return false;
        }
        configurePlayback(controller, state);
        MusicPlayerConfig.EventRuleSettings rule = state.settings.eventSettings.get(eventKey);
        if (rule != null && !rule.replaceCurrent && controller.getNowPlaying() != null && !controller.isPaused()) {
            return false;
        }
        // Overrides are applied first, so title-based picks match the titles as the user edited
        // them.
        List<MusicTrack> library = loadConfiguredTracks(state);
        List<MusicTrack> picked = eventTracks(eventKey, library, state);
        if (picked.isEmpty()) {
            return false;
        }
        controller.playQueue(picked, 0);
        MusicTrack now = controller.getNowPlaying();
        if (now != null) {
            markRecent(state, now);
            ModNowPlayingToast.show(client, now, state.settings);
            MusicPlayerConfig.save(state);
        }
        return true;
    }

    /**
     * Chooses event tracks in three tiers. First come the ids assigned to the event, in stored
     * order. Next come library tracks matching a built-in title, album or sound-path rule, sorted
     * by eventRank then title. Last comes every track whose album is not Music Discs. Ids that no
     * longer resolve are dropped, so a rule list of only stale ids falls through to the defaults.
     */
    private static List<MusicTrack> eventTracks(String eventKey, List<MusicTrack> library, MusicPlayerConfig.State state) {
        // Indexed by configId; when two tracks share an id, the merge function keeps the first
        // one.
        Map<String, MusicTrack> byId = library.stream()
            .collect(Collectors.toMap(MusicTrack::configId, Function.identity(), (a, b) -> a, LinkedHashMap::new));
        List<String> configured = state.settings.eventRules.getOrDefault(eventKey, List.of());
        List<MusicTrack> chosen = configured.stream().map(byId::get).filter(Objects::nonNull).toList();
        if (!chosen.isEmpty()) {
            return chosen;
        }

        // Exact, case-sensitive rules per event. Keys without a case match nothing and go straight
        // to the third tier.
        Predicate<MusicTrack> fallback = switch (eventKey) {
            case "rain" -> track -> titleIn(track, "Wet Hands", "Subwoofer Lullaby", "Comforting Memories", "Floating Dream", "Minecraft", "Clark", "Sweden");
            case "thunder" -> track -> titleIn(track, "Ancestry", "Dead Voxel", "Concrete Halls", "Ballad of the Cats", "So Below", "Rubedo", "Boss");
            case "end_dragon" -> track -> "The End".equals(track.album()) || titleIn(track, "Boss", "The End", "Alpha");
            case "wither" -> track -> titleIn(track, "Dead Voxel", "Concrete Halls", "Ancestry", "Ballad of the Cats", "Warmth", "Boss");
            case "credits" -> track -> titleIn(track, "Alpha", "The End", "Intro", "Beginning 2", "Minecraft");
            case "underwater" -> track -> soundPathContains(track, "/water/") || titleIn(track, "Axolotl", "Dragon Fish", "Shuniji");
            case "deep_cave" -> track -> track.album().equals("Caves & Cliffs") || titleIn(track, "Ancestry", "Deeper", "Infinite Amethyst");
            case "danger" -> track -> titleIn(track, "Dead Voxel", "Concrete Halls", "Ancestry", "Boss", "Pigstep", "Precipice");
            case "night" -> track -> titleIn(track, "Mice on Venus", "Wet Hands", "Dry Hands", "Floating Trees", "Comforting Memories", "Aerie");
            case "first_sunrise" -> track -> titleIn(track, "Door", "Key", "Minecraft", "Sweden");
            case "first_nether" -> track -> titleIn(track, "Oxygene", "Oxyg\u00e8ne", "Rubedo", "Chrysopoeia");
            case "ancient_city" -> track -> titleIn(track, "Thirteen", "13", "Watcher", "Ancestry");
            case "first_elytra" -> track -> titleIn(track, "Aerie", "Featherfall", "Echo in the Wind");
            case "homecoming" -> track -> titleIn(track, "Sweden", "Minecraft", "Mice on Venus");
            default -> track -> false;
        };
        // Example for deep_cave: Deeper ranks 1 and Ancestry 2, while a Caves & Cliffs track
        // missing from eventRank's list ranks 1000. Unlisted tracks therefore follow the listed
        // ones, and ties break by title.
        List<MusicTrack> picked = library.stream()
            .filter(fallback)
            .sorted(Comparator.comparingInt((MusicTrack track) -> eventRank(eventKey, track)).thenComparing(MusicTrack::title))
            .toList();
        if (!picked.isEmpty()) {
            return picked;
        }
        // Third tier, used only when both the user's rules and the built-in rules find nothing.
        return library.stream().filter(track -> !"Music Discs".equals(track.album())).toList();
    }

    /**
     * Returns the track's position in the event's preferred title list, or 1000 when the title is
     * absent, so unlisted matches sort last. The lists mostly mirror the fallback title sets but
     * can add titles that only match through the album, such as Wending for deep_cave.
     */
    private static int eventRank(String eventKey, MusicTrack track) {
        List<String> order = switch (eventKey) {
            case "rain" -> List.of("Wet Hands", "Subwoofer Lullaby", "Comforting Memories", "Floating Dream", "Minecraft", "Clark", "Sweden");
            case "thunder" -> List.of("Ancestry", "Dead Voxel", "Concrete Halls", "Ballad of the Cats", "So Below", "Rubedo", "Boss");
            case "end_dragon" -> List.of("Boss", "The End", "Alpha");
            case "wither" -> List.of("Dead Voxel", "Concrete Halls", "Ancestry", "Ballad of the Cats", "Warmth", "Boss");
            case "credits" -> List.of("Alpha", "The End", "Intro", "Beginning 2", "Minecraft");
            case "underwater" -> List.of("Axolotl", "Dragon Fish", "Shuniji");
            case "deep_cave" -> List.of("Deeper", "Infinite Amethyst", "Ancestry", "Wending", "An Ordinary Day");
            case "danger" -> List.of("Dead Voxel", "Concrete Halls", "Ancestry", "Boss", "Pigstep", "Precipice");
            case "night" -> List.of("Mice on Venus", "Wet Hands", "Dry Hands", "Floating Trees", "Comforting Memories", "Aerie");
            case "first_sunrise" -> List.of("Door", "Key", "Minecraft", "Sweden");
            case "first_nether" -> List.of("Oxygene", "Oxyg\u00e8ne", "Rubedo", "Chrysopoeia");
            case "ancient_city" -> List.of("Thirteen", "13", "Watcher", "Ancestry");
            case "first_elytra" -> List.of("Aerie", "Featherfall", "Echo in the Wind");
            case "homecoming" -> List.of("Sweden", "Minecraft", "Mice on Venus");
            default -> List.of();
        };
        int index = order.indexOf(track.title());
        return index >= 0 ? index : 1000;
    }

    /**
     * True only when a title equals the track's title exactly, case included.
     */
    private static boolean titleIn(MusicTrack track, String... titles) {
        for (String title : titles) {
            if (title.equals(track.title())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the path part of the track's sound location; tracks with no sound path never match.
     */
    private static boolean soundPathContains(MusicTrack track, String value) {
        return track.soundPath() != null && track.soundPath().getPath().contains(value);
    }

    /**
     * Display name for each event key; unknown keys show as Event.
     */
    private static String eventLabel(String eventKey) {
        return switch (eventKey) {
            case "rain" -> "Rain";
            case "thunder" -> "Thunder";
            case "end_dragon" -> "End Fight";
            case "wither" -> "Wither";
            case "credits" -> "Credits";
            case "underwater" -> "Underwater";
            case "deep_cave" -> "Deep Caves";
            case "danger" -> "Danger";
            case "night" -> "Night";
            case "first_sunrise" -> "First Sunrise";
            case "first_nether" -> "First Nether";
            case "ancient_city" -> "Ancient City";
            case "first_elytra" -> "First Elytra Flight";
            case "homecoming" -> "Returning Home";
            default -> "Event";
        };
    }

    /**
     * Builds the widgets. The search box sits over the top bar drawn by drawMain and is at least
     * 120 px wide. Any text change resets main scroll, and non-blank text switches to the search
     * page; clearing the box leaves the page as it is.
     */
    @Override
    protected void init() {
        searchBox = new EditBox(font, SIDEBAR_W + 28, 19, Math.max(120, width - SIDEBAR_W - 56), 20, Component.literal("Search"));
        searchBox.setBordered(false);
        searchBox.setHint(Component.literal("Search songs, albums, artists"));
        searchBox.setTextColor(TEXT);
        searchBox.setResponder(q -> {
            scroll = 0;
            if (!q.isBlank()) {
                view = View.SEARCH;
            }
        });
        addRenderableWidget(searchBox);
        // Hidden until startRename moves it next to the sidebar and shows it.
        renameBox = new EditBox(font, 0, 0, 140, 20, Component.literal("Playlist name"));
        renameBox.setBordered(true);
        renameBox.setVisible(false);
        renameBox.setEditable(false);
        addRenderableWidget(renameBox);
        // These boxes start hidden at the origin; positionMetadataBoxes moves them onto the editor
        // panel every frame while the editor is open.
        metadataTitleBox = metadataBox("Title");
        metadataArtistBox = metadataBox("Artist");
        metadataAlbumBox = metadataBox("Album");
        metadataDurationBox = metadataBox("Duration");
        metadataCoverBox = metadataBox("Cover");
    }

    /**
     * Creates a bordered 180 px box, hidden and uneditable, and registers it as a renderable
     * widget so that super draws it and passes it input.
     */
    private EditBox metadataBox(String label) {
        EditBox box = new EditBox(font, 0, 0, 180, 20, Component.literal(label));
        box.setBordered(true);
        box.setVisible(false);
        box.setEditable(false);
        addRenderableWidget(box);
        return box;
    }

    /**
     * Draws one frame. Row hit areas are cleared first so drawTrackTable can rebuild them for the
     * current layout, and playback is ticked here as well as from clientTick. The metadata overlay
     * is drawn before super so its edit boxes, which super draws, sit on top of the dimmed panel.
     * The context menu is drawn last so it covers everything, widgets included.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        renderedRowHits.clear();
        playback.tick();
        graphics.fill(0, 0, width, height, BG);
        drawSidebar(graphics, mouseX, mouseY);
        drawMain(graphics, mouseX, mouseY);
        drawPlayer(graphics, mouseX, mouseY);
        drawMetadataEditor(graphics, mouseX, mouseY);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        drawContextMenu(graphics, mouseX, mouseY);
    }

    /**
     * Handles clicks in priority order. An open rename ends on any click outside its box, and an
     * open metadata editor takes every click. Widgets come next, then an open context menu, then a
     * right press that may open a new menu. Only left presses reach the sidebar, the player bar or
     * the main pane.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The click that ends a rename is consumed and does nothing else.
        if (renamingPlaylist != null && !renameBox.isMouseOver(event.x(), event.y())) {
            finishRename();
            return true;
        }
        if (editingMetadataTrack != null) {
            if (super.mouseClicked(event, doubleClick)) {
                return true;
            }
            // clickMetadataEditor always returns true, so the editor blocks the rest of the
            // screen.
            return clickMetadataEditor((int) event.x(), (int) event.y());
        }
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        int mx = (int) event.x();
        int my = (int) event.y();
        // A MISS closes the menu and lets the same click go on, so a right-click elsewhere
        // replaces the menu and a left-click still acts on what lies under it.
        if (contextMenu != null) {
            MenuClickResult result = clickContextMenu(mx, my);
            if (result == MenuClickResult.KEEP_OPEN) {
                return true;
            }
            contextMenu = null;
            if (result == MenuClickResult.HANDLED) {
                return true;
            }
        }
        if (event.button() == RIGHT_BUTTON) {
            if (openContextMenu(mx, my)) {
                return true;
            }
        }
        if (event.button() != LEFT_BUTTON) {
            return false;
        }
        // Arming a drag does not consume the press. It still falls through to clickMain, which
        // plays the pressed row.
        RowHit dragCandidate = rowAtScreen(mx, my);
        if (view == View.PLAYLIST && selectedPlaylist != null && dragCandidate != null) {
            draggedTrack = dragCandidate.track;
            draggedFromIndex = playlistTrackIndex(selectedPlaylist, draggedTrack);
            draggingPlaylistTrack = false;
        }
        if (clickSidebar(mx, my)) {
            return true;
        }
        // Clicks at or below the top of the player bar go only to clickPlayer.
        return my >= height - PLAYER_H ? clickPlayer(mx, my) : clickMain(mx, my, doubleClick);
    }

    /**
     * Any drag while a playlist row is armed counts as a real drag and is swallowed, so widgets
     * never see it.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (draggedTrack != null && selectedPlaylist != null && view == View.PLAYLIST) {
            draggingPlaylistTrack = true;
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    /**
     * Ends an armed press. The track moves only if a drag event was seen, and only to a recorded
     * row under the pointer. Every release that had a row armed is consumed.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (draggedTrack != null) {
            if (draggingPlaylistTrack && selectedPlaylist != null) {
                int target = playlistRowIndexAt((int) event.x(), (int) event.y());
                dragMoveInPlaylist(draggedTrack, selectedPlaylist, target);
            }
            draggedTrack = null;
            draggedFromIndex = -1;
            draggingPlaylistTrack = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the metadata editor is open, Enter saves and Escape cancels. Other keys go to the
        // normal screen handling.
        if (editingMetadataTrack != null) {
            if (event.key() == InputConstants.KEY_RETURN) {
                saveMetadataEdit();
                return true;
            }
            if (event.key() == InputConstants.KEY_ESCAPE) {
                cancelMetadataEdit();
                return true;
            }
            return super.keyPressed(event);
        }
        // Enter commits and Escape abandons a rename; other keys go through super to the focused
        // rename box. Outside these modes Escape reaches the base Screen, which closes the screen
        // through onClose and so saves.
        if (renamingPlaylist != null) {
            if (event.key() == InputConstants.KEY_RETURN) {
                finishRename();
                return true;
            }
            if (event.key() == InputConstants.KEY_ESCAPE) {
                cancelRename();
                return true;
            }
        }
        return super.keyPressed(event);
    }

    /**
     * Routes the wheel by pointer position above the player bar. The sidebar scrolls the playlist
     * list, clamped to its content; the main pane scrolls page content, clamped at zero. One wheel
     * step moves 28 px, and a positive scrollY (wheel up) lowers the offset.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mouseY < height - PLAYER_H && mouseX < SIDEBAR_W) {
            // Example: 12 playlists make 276 px of content; with a 200 px visible list, the
            // largest offset is 76.
            int max = Math.max(0, sidebarContentHeight() - (sidebarPlaylistBottom() - sidebarPlaylistTop()));
            sidebarScroll = Math.max(0, Math.min(max, sidebarScroll - (int) (scrollY * 28)));
            return true;
        }
        if (mouseY < height - PLAYER_H && mouseX > SIDEBAR_W) {
            scroll = Math.max(0, scroll - (int) (scrollY * 28));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Saves before handing control back to the parent screen.
     */
    @Override
    public void onClose() {
        save();
        minecraft.setScreen(parent);
    }

    /**
     * Draws the logo, the nine page links, the scrollable playlist list and the New Playlist
     * button. Links and playlist rows use the 22 px hit box that clickSidebar and playlistAt test,
     * and the link order must match clickSidebar's list.
     */
    private void drawSidebar(GuiGraphicsExtractor g, int mx, int my) {
        g.fill(0, 0, SIDEBAR_W, this.height, SIDEBAR);
        // The logo is drawn under a pushed transform scaled by 1.45, which is popped at once so
        // nothing else is scaled.
        g.pose().pushMatrix();
        g.pose().translate(18, 14);
        g.pose().scale(1.45f, 1.45f);
        g.text(this.font, "\u266a Overtune", 0, 0, ACCENT);
        g.pose().popMatrix();

        int y = 58;
        y = nav(g, mx, my, y, View.HOME, "Home");
        y = nav(g, mx, my, y, View.QUEUE, "Queue");
        y = nav(g, mx, my, y, View.SONGS, "Songs");
        y = nav(g, mx, my, y, View.ALBUMS, "Albums");
        y = nav(g, mx, my, y, View.ARTISTS, "Artists");
        y = nav(g, mx, my, y, View.LIKED, "Liked Songs");
        y = nav(g, mx, my, y, View.SETTINGS, "Settings");
        y = nav(g, mx, my, y, View.EVENTS, "Events");
        y = nav(g, mx, my, y, View.IMPORTS, "Import Songs");
        g.fill(18, y + 8, 150, y + 9, DIVIDER);
        y += 26;
        g.text(this.font, "YOUR PLAYLISTS", 18, y, MUTED);
        // With nine links this comes to 58 + 9 × 24 + 26 + 18 = 318, the value sidebarPlaylistTop
        // returns for click and scroll code.
        int listTop = y + 18;
        int listBottom = sidebarPlaylistBottom();
        int contentHeight = sidebarContentHeight();
        // Re-clamps the offset every frame so that deleting playlists or shrinking the window
        // cannot leave the list scrolled past its end.
        sidebarScroll = Math.min(sidebarScroll, Math.max(0, contentHeight - (listBottom - listTop)));
        // Clips playlist rows to the list area. The clip starts 6 px above listTop because each
        // row's highlight begins 6 px above its text.
        g.enableScissor(0, listTop - 6, SIDEBAR_W, listBottom);
        y = listTop - sidebarScroll;
        for (String name : config.playlists.keySet()) {
            boolean active = view == View.PLAYLIST && name.equals(selectedPlaylist);
            boolean hover = in(mx, my, 10, y - 6, SIDEBAR_W - 20, 22);
            if (hover || active) {
                g.fill(10, y - 6, SIDEBAR_W - 10, y + 16, hover ? SURFACE : 0xFF111111);
            }
            if (active) {
                g.fill(10, y - 6, 13, y + 16, ACCENT);
            }
            g.text(this.font, trim(name, SIDEBAR_W - 36), 18, y, active ? ACCENT : TEXT);
            y += 23;
        }
        g.disableScissor();
        // Drawn only when the list overflows. The thumb is sized by the visible fraction with an
        // 18 px floor, and its offset scales with scroll: a 200 px track with 400 px of content at
        // scroll 100 gives a 100 px thumb starting 50 px down.
        if (contentHeight > listBottom - listTop) {
            int trackH = listBottom - listTop;
            int thumbH = Math.max(18, trackH * trackH / Math.max(trackH, contentHeight));
            int thumbY = listTop + (trackH - thumbH) * sidebarScroll / Math.max(1, contentHeight - trackH);
            g.fill(SIDEBAR_W - 7, listTop, SIDEBAR_W - 5, listBottom, DIVIDER);
            g.fill(SIDEBAR_W - 8, thumbY, SIDEBAR_W - 4, thumbY + thumbH, ACCENT);
        }

        // Button 34 px above the player bar; clickSidebar tests the same rectangle.
        int by = this.height - PLAYER_H - 34;
        if (in(mx, my, 16, by, SIDEBAR_W - 32, 22)) {
            g.fill(16, by, SIDEBAR_W - 16, by + 22, SURFACE_HOVER);
        } else {
            g.fill(16, by, SIDEBAR_W - 16, by + 22, SURFACE);
        }
        g.centeredText(this.font, "New Playlist", SIDEBAR_W / 2, by + 7, TEXT);
    }

    /**
     * Fixed to the list top that drawSidebar computes. Adding or removing nav links requires
     * changing this value too.
     */
    private int sidebarPlaylistTop() {
        return 318;
    }

    /**
     * Stops 42 px above the player bar, which leaves room for the New Playlist button.
     */
    private int sidebarPlaylistBottom() {
        return height - PLAYER_H - 42;
    }

    /**
     * 23 px per playlist, the same pitch used for drawing and hit-testing.
     */
    private int sidebarContentHeight() {
        return config.playlists.size() * 23;
    }

    /**
     * Draws one link with its hover and active highlights and returns the y of the next link, 24
     * px lower.
     */
    private int nav(GuiGraphicsExtractor g, int mx, int my, int y, View target, String label) {
        boolean active = view == target;
        boolean hover = in(mx, my, 10, y - 6, SIDEBAR_W - 20, 22);
        if (hover || active) {
            g.fill(10, y - 6, SIDEBAR_W - 10, y + 16, hover ? SURFACE : 0xFF111111);
        }
        if (active) {
            g.fill(10, y - 6, 13, y + 16, ACCENT);
        }
        g.text(this.font, label, 18, y, active ? ACCENT : TEXT);
        return y + 24;
    }

    /**
     * Draws the top bar and the page for the current view. Content starts at y 66 minus scroll and
     * is clipped from y 58 to the player bar, so scrolled content never covers the top bar. Only
     * SONGS reaches the final branch, which shows the whole library sorted.
     */
    private void drawMain(GuiGraphicsExtractor g, int mx, int my) {
        int x = SIDEBAR_W;
        int w = this.width - SIDEBAR_W;
        int bottom = this.height - PLAYER_H;
        g.fill(x, 0, this.width, bottom, BG);
        g.fill(x + 14, 14, this.width - 14, 44, SURFACE);
        if (config.settings.showKeybindHints) {
            g.text(this.font, "M opens Overtune", this.width - 132, 25, MUTED);
        }
        int contentY = 66 - scroll;
        g.enableScissor(x, 58, this.width, bottom);
        if (view == View.HOME) {
            drawHome(g, x + 18, contentY, w - 36, mx, my);
        } else if (view == View.QUEUE) {
            drawQueuePage(g, x + 18, contentY, w - 36, mx, my);
        } else if (view == View.ALBUMS) {
            drawAlbumGrid(g, x + 18, contentY, w - 36, mx, my, null);
        } else if (view == View.ARTISTS) {
            drawArtistGrid(g, x + 18, contentY, w - 36, mx, my);
        } else if (view == View.ALBUM_DETAIL) {
            drawTrackPage(g, x + 18, contentY, w - 36, mx, my, selectedAlbum, albums.getOrDefault(selectedAlbum, List.of()));
        } else if (view == View.ARTIST_DETAIL) {
            drawArtistPage(g, x + 18, contentY, w - 36, mx, my);
        } else if (view == View.LIKED) {
            drawTrackPage(g, x + 18, contentY, w - 36, mx, my, "Liked Songs", likedTracks());
        } else if (view == View.PLAYLIST) {
            drawTrackPage(g, x + 18, contentY, w - 36, mx, my, selectedPlaylist, playlistTracks(selectedPlaylist));
        } else if (view == View.SEARCH) {
            drawSearch(g, x + 18, contentY, w - 36, mx, my);
        } else if (view == View.SETTINGS) {
            drawSettings(g, x + 18, contentY, w - 36, mx, my);
        } else if (view == View.EVENTS) {
            drawEvents(g, x + 18, contentY, w - 36, mx, my);
        } else if (view == View.IMPORTS) {
            drawImports(g, x + 18, contentY, w - 36, mx, my);
        } else {
            drawTrackPage(g, x + 18, contentY, w - 36, mx, my, "Songs", sortedTracks(tracks));
        }
        g.disableScissor();
    }

    /**
     * Home page: a greeting with the play-for-this-place button, recent tracks, playlist cards and
     * the artist grid. Each card section moves down CARD + 36 px, and clickMain repeats the button
     * rectangle.
     */
    private void drawHome(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        g.text(this.font, greeting(), x, y, TEXT);
        smallButton(g, x + w - 136, y - 4, 136, 22, "Play for this place", mx, my);
        y += 28;
        y = section(g, "RECENTLY PLAYED", x, y);
        List<MusicTrack> recent = recentTracks();
        // With no recorded recents, the first six library tracks fill the row instead.
        if (recent.isEmpty()) {
            recent = tracks.stream().limit(6).toList();
        }
        drawHorizontalCards(g, x, y, w, recent, mx, my);
        y += CARD + 36;
        y = section(g, "MADE FOR YOU", x, y);
        drawPlaylistCards(g, x, y, w, mx, my);
        y += CARD + 36;
        y = section(g, "BROWSE BY ARTIST", x, y);
        drawArtistGrid(g, x, y, w, mx, my);
    }

    /**
     * Shows the controller's queue in play order, unsorted, so a row index is also the queue
     * position that clickMain and the queue menu items pass back to the controller.
     */
    private void drawQueuePage(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        List<MusicTrack> queue = playback.getQueue();
        g.text(this.font, "Up Next", x, y, TEXT);
        g.text(this.font, queueStatus(), x, y + 15, MUTED);
        if (queue.isEmpty()) {
            g.centeredText(this.font, "Play a song to build a queue", x + w / 2, y + 80, MUTED);
            return;
        }
        drawTrackTable(g, x, y + 38, w, mx, my, queue);
    }

    /**
     * Builds a line such as 12 tracks - shuffle on - repeat queue, lowercasing the repeat mode's
     * enum name.
     */
    private String queueStatus() {
        return playback.getQueue().size()
            + " tracks - "
            + (playback.isShuffle() ? "shuffle on" : "shuffle off")
            + " - repeat "
            + playback.getRepeatMode().name().toLowerCase(Locale.ROOT);
    }

    /**
     * Eleven rows 26 px apart. Row i here is the row clickSettings changes for index i, so the two
     * orders must stay in step.
     */
    private void drawSettings(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        g.text(this.font, "Settings", x, y, TEXT);
        g.text(this.font, "Playback, toast, and Overtune UI preferences", x, y + 15, MUTED);
        int rowY = y + 42;
        settingButton(g, x, rowY, w, mx, my, "Now playing toast", config.settings.showToast ? "On" : "Off");
        settingButton(g, x, rowY + 26, w, mx, my, "Toast side", "right".equals(config.settings.toastSide) ? "Top right" : "Top left");
        settingButton(g, x, rowY + 52, w, mx, my, "Toast duration", (config.settings.toastDurationMs / 1000.0f) + "s");
        settingButton(g, x, rowY + 78, w, mx, my, "Reduced toast animation", config.settings.reducedAnimations ? "On" : "Off");
        settingButton(g, x, rowY + 104, w, mx, my, "Suppress vanilla music", config.settings.suppressVanillaMusic ? "On" : "Off");
        settingButton(g, x, rowY + 130, w, mx, my, "Audio fades", config.settings.audioFades ? "On" : "Off");
        settingButton(g, x, rowY + 156, w, mx, my, "Fade length", config.settings.fadeDurationMs + " ms");
        settingButton(g, x, rowY + 182, w, mx, my, "Event soundtrack", config.settings.eventRulesEnabled ? "On" : "Off");
        settingButton(g, x, rowY + 208, w, mx, my, "Story events", config.settings.storyEventsEnabled ? "On" : "Off");
        settingButton(g, x, rowY + 234, w, mx, my, "Event cooldown", config.settings.eventCooldownSeconds + "s");
        settingButton(g, x, rowY + 260, w, mx, my, "Show keybind hint", config.settings.showKeybindHints ? "On" : "Off");
        g.text(this.font, "Right-click tracks to assign them to event moments, including weather, dimensions, and story beats.", x, rowY + 296, MUTED);
        g.text(this.font, "Default volume saves automatically from the bottom volume slider.", x, rowY + 310, MUTED);
    }

    /**
     * Events page: every key in a list on the left and, for the selected key, five timing rows,
     * two buttons and the songs the event will use. eventSettings may write defaults into config
     * during this draw when a key has none. With nothing assigned, up to five default picks from
     * eventTracks are listed; assigned songs are listed up to ten, followed by a count of the
     * rest.
     */
    private void drawEvents(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        ensureSelectedEvent();
        g.text(this.font, "Events", x, y, TEXT);
        g.text(this.font, "Control exactly when event music can fire and which tracks it uses.", x, y + 15, MUTED);

        // A quarter of the width, clamped to 150..184: w 680 gives 170, and w 1000 gives 184.
        // clickEvents computes the same value.
        int listW = Math.min(184, Math.max(150, w / 4));
        int listY = y + 42;
        for (int i = 0; i < EVENT_KEYS.size(); i++) {
            String key = EVENT_KEYS.get(i);
            int rowY = listY + i * 24;
            MusicPlayerConfig.EventRuleSettings settings = eventSettings(key);
            boolean selected = key.equals(selectedEvent);
            boolean hover = in(mx, my, x, rowY, listW, 22);
            g.fill(x, rowY, x + listW, rowY + 22, selected ? 0xFF111111 : hover ? SURFACE_HOVER : SURFACE);
            if (selected) {
                g.fill(x, rowY, x + 3, rowY + 22, ACCENT);
            }
            g.text(this.font, trim(eventLabel(key), listW - 42), x + 8, rowY + 7, settings.enabled ? TEXT : MUTED);
            g.text(this.font, settings.enabled ? "On" : "Off", x + listW - 28, rowY + 7, settings.enabled ? ACCENT : DIM);
        }

        int panelX = x + listW + 20;
        int panelW = Math.max(260, w - listW - 20);
        MusicPlayerConfig.EventRuleSettings settings = eventSettings(selectedEvent);
        g.text(this.font, eventLabel(selectedEvent), panelX, y + 42, TEXT);
        g.text(this.font, eventHelp(selectedEvent), panelX, y + 57, MUTED);

        int rowY = y + 84;
        settingButton(g, panelX, rowY, panelW, mx, my, "Active", settings.enabled ? "On" : "Off");
        settingButton(g, panelX, rowY + 26, panelW, mx, my, "Minimum active time", settings.minActiveSeconds + "s");
        settingButton(g, panelX, rowY + 52, panelW, mx, my, "Start delay", settings.delaySeconds + "s");
        settingButton(g, panelX, rowY + 78, panelW, mx, my, "Cooldown", settings.cooldownSeconds + "s");
        settingButton(g, panelX, rowY + 104, panelW, mx, my, "Replace current song", settings.replaceCurrent ? "Yes" : "No");
        smallButton(g, panelX, rowY + 136, 104, 22, "Clear Songs", mx, my);
        smallButton(g, panelX + 114, rowY + 136, 118, 22, "Reset Timing", mx, my);

        g.text(this.font, "Assigned songs", panelX, rowY + 176, MUTED);
        List<MusicTrack> assigned = configuredEventTracks(selectedEvent);
        if (assigned.isEmpty()) {
            List<MusicTrack> defaults = eventTracks(selectedEvent, tracks, config).stream().limit(5).toList();
            g.text(this.font, "No custom songs assigned. Default queue:", panelX, rowY + 194, MUTED);
            for (int i = 0; i < defaults.size(); i++) {
                MusicTrack track = defaults.get(i);
                g.text(this.font, (i + 1) + ". " + trim(track.title() + " - " + track.artist(), panelW - 30), panelX + 8, rowY + 212 + i * 14, TEXT);
            }
        } else {
            for (int i = 0; i < Math.min(10, assigned.size()); i++) {
                MusicTrack track = assigned.get(i);
                g.text(this.font, (i + 1) + ". " + trim(track.title() + " - " + track.artist(), panelW - 30), panelX + 8, rowY + 194 + i * 14, TEXT);
            }
            if (assigned.size() > 10) {
                g.text(this.font, "+" + (assigned.size() - 10) + " more", panelX + 8, rowY + 340, MUTED);
            }
        }
        g.text(this.font, "Add songs from any song row: right-click > Event Soundtrack.", panelX, rowY + 360, MUTED);
    }

    /**
     * Help line for the selected event, with the rain, thunder and night group and the four story
     * cues sharing text.
     */
    private String eventHelp(String key) {
        return switch (key) {
            case "rain", "thunder", "night" -> "Ambient world state cue with a longer dwell time to avoid chatter.";
            case "underwater" -> "Requires sustained swimming, so quick water hops do not hijack playback.";
            case "danger" -> "Health, fire, or lava cue. This is intentionally allowed to interrupt.";
            case "credits" -> "Starts when the Minecraft credits screen opens, then latches until credits close.";
            case "first_sunrise" -> "One-shot story cue after surviving the first night. Defaults to Door first.";
            case "first_nether", "ancient_city", "first_elytra", "homecoming" -> "Rare story cue with its own one-shot world memory.";
            default -> "Dimension or boss cue with per-event timing and song selection.";
        };
    }

    /**
     * Scans the import folder and queries converter state every frame, so the page follows files
     * and background work as they change. Buttons run left to right with 10 px gaps, and
     * clickImports steps through the same offsets. At most 18 files are listed.
     */
    private void drawImports(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        g.text(this.font, "Import Songs", x, y, TEXT);
        g.text(this.font, "Drop audio into the folder below. Ogg Vorbis plays directly; Install adds the converter for other formats.", x, y + 15, MUTED);
        int buttonY = y + 42;
        int bx = x;
        smallButton(g, bx, buttonY, 96, 22, "Open Folder", mx, my);
        bx += 106;
        smallButton(g, bx, buttonY, 72, 22, "Rescan", mx, my);
        bx += 82;
        smallButton(g, bx, buttonY, 82, 22, ImportSongManager.isConverterInstallRunning() ? "Installing" : "Install", mx, my);
        bx += 92;
        smallButton(g, bx, buttonY, 82, 22, ImportSongManager.isConversionRunning() ? "Converting" : "Convert", mx, my);
        bx += 92;
        smallButton(g, bx, buttonY, 62, 22, "Tools", mx, my);
        bx += 72;
        smallButton(g, bx, buttonY, 52, 22, "Help", mx, my);
        g.text(this.font, trim(ImportSongManager.importFolder().toString(), Math.max(120, w - 240)), x, buttonY + 34, MUTED);

        List<ImportSongManager.ImportFile> files = ImportSongManager.scanFiles();
        int ready = (int) files.stream().filter(ImportSongManager.ImportFile::playable).count();
        String converter = ImportSongManager.converterStatus();
        g.text(this.font, ready + " ready / " + files.size() + " recognized", x, buttonY + 56, ACCENT);
        g.text(this.font, converter, x + 142, buttonY + 56, converter.contains("ready") ? ACCENT : 0xFFE0A14B);
        // Shows the install status while an install runs or has left a message; otherwise it shows
        // the conversion status.
        String activity = ImportSongManager.isConverterInstallRunning() || !ImportSongManager.converterInstallStatus().isBlank()
            ? ImportSongManager.converterInstallStatus()
            : ImportSongManager.conversionStatus();
        if (!activity.isBlank()) {
            g.text(this.font, trim(activity, Math.max(120, w - 20)), x, buttonY + 70, MUTED);
        } else if (!ImportSongManager.canInstallConverterAutomatically()) {
            g.text(this.font, "Automatic install is Windows only; Tools and Help show the portable fallback.", x, buttonY + 70, MUTED);
        }

        int rowY = buttonY + 94;
        if (files.isEmpty()) {
            g.text(this.font, "No import files found yet", x, rowY, MUTED);
            return;
        }
        g.text(this.font, "FILE", x, rowY, MUTED);
        g.text(this.font, "STATUS", x + Math.min(360, w - 120), rowY, MUTED);
        rowY += 16;
        for (ImportSongManager.ImportFile file : files.stream().limit(18).toList()) {
            g.fill(x, rowY - 4, x + Math.min(520, w), rowY + 16, SURFACE);
            g.text(this.font, trim(file.name(), Math.min(320, w - 150)), x + 8, rowY + 2, file.playable() ? TEXT : MUTED);
            g.text(this.font, file.status(), x + Math.min(360, w - 120), rowY + 2, file.playable() ? ACCENT : 0xFFE0A14B);
            rowY += 22;
        }
    }

    /**
     * A row at most 360 px wide. The value is right-aligned but starts no more than 120 px from
     * the row's right edge, so a long value extends to the right instead of into the label.
     */
    private void settingButton(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, String label, String value) {
        int bw = Math.min(360, w);
        g.fill(x, y, x + bw, y + 22, in(mx, my, x, y, bw, 22) ? SURFACE_HOVER : SURFACE);
        g.text(this.font, label, x + 8, y + 7, TEXT);
        g.text(this.font, value, x + bw - Math.min(120, this.font.width(value) + 8), y + 7, ACCENT);
    }

    /**
     * Filled button with a hover shade and a centred label 7 px from the top, which suits the 22
     * px height used by callers.
     */
    private void smallButton(GuiGraphicsExtractor g, int x, int y, int w, int h, String label, int mx, int my) {
        g.fill(x, y, x + w, y + h, in(mx, my, x, y, w, h) ? SURFACE_HOVER : SURFACE);
        g.centeredText(this.font, label, x + w / 2, y + 7, TEXT);
    }

    /**
     * Draws a muted heading and returns the y 16 px below it.
     */
    private int section(GuiGraphicsExtractor g, String title, int x, int y) {
        g.text(this.font, title, x, y, MUTED);
        return y + 16;
    }

    /**
     * One row of 86 px cards with 12 px gaps, as many as fit and at least one: a width of 500
     * gives 500 / 98 = 5 cards.
     */
    private void drawHorizontalCards(GuiGraphicsExtractor g, int x, int y, int w, List<MusicTrack> list, int mx, int my) {
        int gap = 12;
        int max = Math.max(1, w / (CARD + gap));
        for (int i = 0; i < Math.min(max, list.size()); i++) {
            MusicTrack t = list.get(i);
            int cx = x + i * (CARD + gap);
            cardBase(g, cx, y, CARD, CARD, mx, my);
            albumArt(g, cx + 10, y + 10, 42, t.albumArtKey());
            g.text(this.font, trim(t.title(), CARD - 18), cx + 8, y + 59, TEXT);
            g.text(this.font, trim(t.artist(), CARD - 18), cx + 8, y + 71, MUTED);
        }
    }

    /**
     * Cards on a 98 px pitch, stopping at the first card that would pass the right edge.
     */
    private void drawPlaylistCards(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        int i = 0;
        for (String name : orderedPlaylistNames()) {
            int cx = x + i * 98;
            if (cx + CARD > x + w) {
                break;
            }
            cardBase(g, cx, y, CARD, CARD, mx, my);
            albumArt(g, cx + 10, y + 10, 42, name);
            g.text(this.font, trim(name, CARD - 18), cx + 8, y + 59, TEXT);
            g.text(this.font, "Playlist", cx + 8, y + 71, MUTED);
            i++;
        }
    }

    /**
     * Moves the playlist suited to the current dimension to the front, if a playlist by that name
     * exists.
     */
    private List<String> orderedPlaylistNames() {
        List<String> names = new ArrayList<>(config.playlists.keySet());
        String first = contextualPlaylistName();
        if (first != null && names.remove(first)) {
            names.add(0, first);
        }
        return names;
    }

    /**
     * Picks a built-in playlist name from the dimension path: a path containing nether or end maps
     * to that playlist, and any other dimension maps to Peaceful Mode. Returns null with no level
     * loaded.
     */
    private String contextualPlaylistName() {
        if (minecraft == null || minecraft.level == null) {
            return null;
        }
        String dimension = minecraft.level.dimension().identifier().getPath();
        if (dimension.contains("nether")) {
            return "Nether Ambience";
        }
        if (dimension.contains("end")) {
            return "The End";
        }
        return "Peaceful Mode";
    }

    /**
     * Album names sorted alphabetically, limited to albums with at least one track by artistFilter
     * when one is given. clickMain rebuilds this exact list to map clicks.
     */
    private void drawAlbumGrid(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, String artistFilter) {
        g.text(this.font, "Albums", x, y, TEXT);
        y += 24;
        List<String> names = albums.keySet().stream()
            .filter(a -> artistFilter == null || albums.get(a).stream().anyMatch(t -> artistFilter.equals(t.artist())))
            .sorted()
            .toList();
        drawNameGrid(g, x, y, w, names, "Album", mx, my, false);
    }

    private void drawArtistGrid(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        List<String> names = artists.keySet().stream().sorted().toList();
        drawNameGrid(g, x, y, w, names, "Artist", mx, my, true);
    }

    /**
     * Grid of 104 px cards on a 118 px pitch, filled row by row. A width of 600 gives 5 columns,
     * so item 7 lands in column 2 of row 1; cardNameAt maps clicks back with the same arithmetic.
     */
    private void drawNameGrid(GuiGraphicsExtractor g, int x, int y, int w, List<String> names, String type, int mx, int my, boolean roundish) {
        int cols = Math.max(1, w / 118);
        for (int i = 0; i < names.size(); i++) {
            int col = i % cols;
            int row = i / cols;
            int cx = x + col * 118;
            int cy = y + row * 118;
            cardBase(g, cx, cy, 104, 104, mx, my);
            albumArt(g, cx + 20, cy + 12, 50, names.get(i));
            g.text(this.font, trim(names.get(i), 90), cx + 8, cy + 72, TEXT);
            g.text(this.font, type, cx + 8, cy + 85, MUTED);
        }
    }

    /**
     * Banner, sorted track table, then the artist's albums. The album grid starts ROW_H × (tracks
     * + 2) + 24 px below the table top, and clickMain adds the grid's own 24 px title offset to
     * reach the cards.
     */
    private void drawArtistPage(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        List<MusicTrack> artistTracks = artists.getOrDefault(selectedArtist, List.of());
        g.fill(x, y, x + w, y + 70, colorFor(selectedArtist, 0xFF18351F));
        g.text(this.font, selectedArtist == null ? "Artist" : selectedArtist, x + 16, y + 20, TEXT);
        g.text(this.font, artistTracks.size() + " tracks", x + 16, y + 38, TEXT);
        drawTrackTable(g, x, y + 88, w, mx, my, sortedTracks(artistTracks));
        drawAlbumGrid(g, x, y + 88 + ROW_H * (artistTracks.size() + 2) + 24, w, mx, my, selectedArtist);
    }

    /**
     * Case-insensitive substring search over title, artist and album. Song results are sorted and
     * capped at 8, and album and artist names are matched by name alone.
     */
    private void drawSearch(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        String q = searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            g.text(this.font, "Start typing to search your Minecraft music library", x, y, MUTED);
            return;
        }
        List<MusicTrack> songMatches = tracks.stream().filter(t -> matches(t, q)).toList();
        List<String> albumMatches = albums.keySet().stream().filter(a -> a.toLowerCase(Locale.ROOT).contains(q)).sorted().toList();
        List<String> artistMatches = artists.keySet().stream().filter(a -> a.toLowerCase(Locale.ROOT).contains(q)).sorted().toList();
        if (songMatches.isEmpty() && albumMatches.isEmpty() && artistMatches.isEmpty()) {
            g.text(this.font, "No results for '" + searchBox.getValue() + "'", x, y, MUTED);
            return;
        }
        y = section(g, "SONGS", x, y);
        drawTrackTable(g, x, y, w, mx, my, sortedTracks(songMatches).stream().limit(8).toList());
        // Advances past the table: with 3 song matches that is 24 × (3 + 2) + 18 = 138 px.
        y += ROW_H * (Math.min(songMatches.size(), 8) + 2) + 18;
        y = section(g, "ALBUMS", x, y);
        drawNameGrid(g, x, y, w, albumMatches, "Album", mx, my, false);
        y += 130;
        y = section(g, "ARTISTS", x, y);
        drawNameGrid(g, x, y, w, artistMatches, "Artist", mx, my, true);
    }

    /**
     * Page title, track count and table; an empty list shows a hint whose wording depends on
     * whether this is the liked page.
     */
    private void drawTrackPage(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, String title, List<MusicTrack> pageTracks) {
        g.text(this.font, title == null ? "Songs" : title, x, y, TEXT);
        g.text(this.font, pageTracks.size() + " tracks", x, y + 15, MUTED);
        if (pageTracks.isEmpty()) {
            g.centeredText(this.font, view == View.LIKED ? "Songs you like will appear here" : "No tracks here yet", x + w / 2, y + 80, MUTED);
            return;
        }
        drawTrackTable(g, x, y + 38, w, mx, my, pageTracks);
    }

    /**
     * The header is pinned: when the table scrolls above y 58 it stays at 58, and rows that would
     * sit under it are skipped instead of drawn. Drawing stops at the first row that reaches the
     * player bar, or after 200 rows. Each drawn row records its rectangle, its list and its index
     * in renderedRowHits.
     */
    private void drawTrackTable(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, List<MusicTrack> rows) {
        int headerY = Math.max(y, 58);
        int bottom = this.height - PLAYER_H;
        g.fill(x, headerY, x + w, headerY + 22, BG);
        header(g, x + 8, headerY + 7, "#", "index");
        header(g, x + 36, headerY + 7, "TITLE", "title");
        header(g, x + Math.max(190, w / 2), headerY + 7, "ALBUM", "album");
        header(g, x + w - 52, headerY + 7, "TIME", "duration");
        g.fill(x, headerY + 22, x + w, headerY + 23, DIVIDER);
        int maxRows = Math.min(rows.size(), 200);
        for (int i = 0; i < maxRows; i++) {
            MusicTrack t = rows.get(i);
            int ry = y + 24 + i * ROW_H;
            if (ry < headerY + 23) {
                continue;
            }
            if (ry >= bottom) {
                break;
            }
            renderedRowHits.add(new RowHitArea(x, ry, w, ROW_H, t, rows, i));
            boolean hover = in(mx, my, x, ry, w, ROW_H);
            // Marks the playing track by equals, so an override that changes a track's fields can
            // stop it matching the controller's copy.
            boolean now = t.equals(playback.getNowPlaying());
            if (hover) {
                g.fill(x, ry, x + w, ry + ROW_H, SURFACE_HOVER);
            }
            // The armed drag row is tinted by configId, which matches even when the row object
            // differs.
            if (draggedTrack != null && t.configId().equals(draggedTrack.configId())) {
                g.fill(x, ry, x + w, ry + ROW_H, 0x552F8F46);
            }
            // The index column shows bars for the playing track, an arrow on hover, and otherwise
            // the 1-based row number.
            String indexText = now ? "|||" : hover ? ">" : String.valueOf(i + 1);
            g.text(this.font, indexText, x + 8, ry + 8, now ? ACCENT : MUTED);
            g.text(this.font, trim(t.title(), Math.max(80, w / 2 - 54)), x + 36, ry + 5, now ? ACCENT : TEXT);
            g.text(this.font, trim(t.artist(), Math.max(80, w / 2 - 54)), x + 36, ry + 16, MUTED);
            g.text(this.font, trim(t.album(), Math.max(80, w / 2 - 70)), x + Math.max(190, w / 2), ry + 8, MUTED);
            g.text(this.font, t.durationText(), x + w - 52, ry + 8, MUTED);
        }
    }

    /**
     * Adds ^ or v to the column that sortKey names, showing the sort direction.
     */
    private void header(GuiGraphicsExtractor g, int x, int y, String label, String key) {
        g.text(this.font, sortKey.equals(key) ? label + (sortAscending ? " ^" : " v") : label, x, y, MUTED);
    }

    /**
     * Bottom bar. The five controls are centred as a group, 4 × 34 + 30 + 4 × 10 = 206 px wide, so
     * they start 103 px left of centre; clickPlayer repeats this arithmetic. The like mark reads
     * <3 for a liked track.
     */
    private void drawPlayer(GuiGraphicsExtractor g, int mx, int my) {
        int y = this.height - PLAYER_H;
        g.fill(0, y, this.width, this.height, BAR);
        g.fill(0, y, this.width, y + 1, DIVIDER);
        MusicTrack now = playback.getNowPlaying();
        if (now != null) {
            albumArt(g, 16, y + 15, 48, now.albumArtKey());
            g.text(this.font, trim(now.title(), 88), 74, y + 23, TEXT);
            g.text(this.font, trim(now.artist(), 88), 74, y + 37, MUTED);
            g.text(this.font, config.liked.contains(now.configId()) ? "<3" : "<>", 144, y + 30, ACCENT);
        } else {
            g.text(this.font, "No track playing", 20, y + 30, MUTED);
        }
        int center = this.width / 2;
        int buttonW = 34;
        int gap = 10;
        int playW = 30;
        int controlsW = buttonW * 4 + playW + gap * 4;
        int controlsX = center - controlsW / 2;
        control(g, controlsX, y + 14, buttonW, 20, "|<", mx, my);
        control(g, controlsX + buttonW + gap, y + 14, buttonW, 20, playback.isShuffle() ? "~*" : "~", mx, my);
        control(g, controlsX + (buttonW + gap) * 2, y + 10, playW, 26, playback.isPaused() || now == null ? ">" : "||", mx, my);
        int rightX = controlsX + (buttonW + gap) * 2 + playW + gap;
        control(g, rightX, y + 14, buttonW, 20, playback.getRepeatMode() == RepeatMode.ONE ? "R1" : playback.getRepeatMode() == RepeatMode.QUEUE ? "RA" : "R", mx, my);
        control(g, rightX + buttonW + gap, y + 14, buttonW, 20, ">|", mx, my);

        int barX = center - 150;
        int barY = y + 51;
        int barW = 300;
        // While a track plays, duration is at least 1, which keeps the division defined, and
        // elapsed time is capped at the duration. 60 s into a 240 s track fills 60 × 300 / 240 =
        // 75 px.
        int dur = now == null ? 0 : Math.max(1, now.durationSeconds());
        int elapsed = now == null ? 0 : Math.min(playback.getElapsedSeconds(), dur);
        int filled = dur == 0 ? 0 : elapsed * barW / dur;
        g.text(this.font, time(elapsed), barX - 36, barY - 3, MUTED);
        g.fill(barX, barY, barX + barW, barY + 4, 0xFF3A3A3A);
        g.fill(barX, barY, barX + filled, barY + 4, ACCENT);
        g.text(this.font, time(dur), barX + barW + 8, barY - 3, MUTED);
        if (!statusMessage.isEmpty() && System.currentTimeMillis() < statusUntilMs) {
            g.centeredText(this.font, statusMessage, center, y + 63, MUTED);
        }

        int vx = this.width - 148;
        int vw = 112;
        g.text(this.font, "VOL", vx - 28, barY - 4, MUTED);
        g.fill(vx, barY, vx + vw, barY + 4, 0xFF3A3A3A);
        g.fill(vx, barY, vx + (int) (vw * playback.getVolume()), barY + 4, ACCENT);
    }

    /**
     * Player button with the label centred vertically, at least 5 px from the top.
     */
    private void control(GuiGraphicsExtractor g, int x, int y, int w, int h, String label, int mx, int my) {
        g.fill(x, y, x + w, y + h, in(mx, my, x, y, w, h) ? SURFACE_HOVER : SURFACE);
        g.centeredText(this.font, label, x + w / 2, y + Math.max(5, (h - this.font.lineHeight) / 2 + 1), TEXT);
    }

    /**
     * Clamps the menu to stay 4 px from the right edge and above the player bar, and records where
     * it landed for clickContextMenu. The submenu shown is the one whose parent row is under the
     * pointer.
     */
    private void drawContextMenu(GuiGraphicsExtractor g, int mx, int my) {
        if (contextMenu == null) {
            return;
        }
        int rowH = 18;
        int w = contextMenu.width;
        int h = contextMenu.items.size() * rowH + 8;
        int x = Math.min(contextMenu.x, this.width - w - 4);
        int y = Math.min(contextMenu.y, this.height - PLAYER_H - h - 4);
        int hoveredSubmenu = -1;
        g.fill(x, y, x + w, y + h, 0xFF101010);
        g.outline(x, y, w, h, DIVIDER);
        for (int i = 0; i < contextMenu.items.size(); i++) {
            int iy = y + 4 + i * rowH;
            MenuItem item = contextMenu.items.get(i);
            boolean hover = in(mx, my, x + 3, iy, w - 6, rowH);
            if (hover && item.hasChildren()) {
                hoveredSubmenu = i;
            }
            if (hover) {
                g.fill(x + 3, iy, x + w - 3, iy + rowH, SURFACE_HOVER);
            }
            g.text(this.font, item.label, x + 8, iy + 5, TEXT);
            if (item.hasChildren()) {
                g.text(this.font, ">", x + w - 14, iy + 5, MUTED);
            }
        }
        contextMenu.screenX = x;
        contextMenu.screenY = y;
        contextMenu.height = h;
        // Keeps the submenu open while the pointer moves from its parent row into the submenu. It
        // uses the bounds stored by the previous frame's drawSubmenu, widened by 8 px a side to
        // take in the gap between the two menus.
        if (hoveredSubmenu < 0 && contextMenu.activeSubmenu >= 0 && in(mx, my, contextMenu.submenuX - 8, contextMenu.submenuY, contextMenu.submenuWidth + 16, contextMenu.submenuHeight)) {
            hoveredSubmenu = contextMenu.activeSubmenu;
        }
        contextMenu.activeSubmenu = hoveredSubmenu;
        drawSubmenu(g, mx, my);
    }

    /**
     * Opens to the right of the menu, or to its left when it would pass the right edge. It lines
     * up with its parent row and is clamped above the player bar, and its bounds are stored for
     * the next frame's hover check and for clicks.
     */
    private void drawSubmenu(GuiGraphicsExtractor g, int mx, int my) {
        if (contextMenu == null || contextMenu.activeSubmenu < 0 || contextMenu.activeSubmenu >= contextMenu.items.size()) {
            return;
        }
        MenuItem parent = contextMenu.items.get(contextMenu.activeSubmenu);
        if (!parent.hasChildren()) {
            return;
        }
        int rowH = 18;
        int w = 188;
        int h = parent.children.size() * rowH + 8;
        int x = contextMenu.screenX + contextMenu.width + 4;
        if (x + w > this.width - 4) {
            x = contextMenu.screenX - w - 4;
        }
        int y = Math.min(contextMenu.screenY + 4 + contextMenu.activeSubmenu * rowH, this.height - PLAYER_H - h - 4);
        g.fill(x, y, x + w, y + h, 0xFF101010);
        g.outline(x, y, w, h, DIVIDER);
        for (int i = 0; i < parent.children.size(); i++) {
            int iy = y + 4 + i * rowH;
            boolean hover = in(mx, my, x + 3, iy, w - 6, rowH);
            if (hover) {
                g.fill(x + 3, iy, x + w - 3, iy + rowH, SURFACE_HOVER);
            }
            g.text(this.font, parent.children.get(i).label, x + 8, iy + 5, TEXT);
        }
        contextMenu.submenuX = x;
        contextMenu.submenuY = y;
        contextMenu.submenuWidth = w;
        contextMenu.submenuHeight = h;
    }

    /**
     * Tests the open submenu first, then the main menu. The row index is (y − top − 4) / 18, so a
     * click 30 px below the submenu top picks child 1. A parent row returns KEEP_OPEN and pins its
     * submenu, a leaf runs its action, and anything else is a MISS.
     */
    private MenuClickResult clickContextMenu(int mx, int my) {
        if (contextMenu == null) {
            return MenuClickResult.MISS;
        }
        int rowH = 18;
        if (contextMenu.activeSubmenu >= 0 && contextMenu.activeSubmenu < contextMenu.items.size()) {
            MenuItem parent = contextMenu.items.get(contextMenu.activeSubmenu);
            if (parent.hasChildren() && in(mx, my, contextMenu.submenuX, contextMenu.submenuY, contextMenu.submenuWidth, contextMenu.submenuHeight)) {
                int childIndex = (my - contextMenu.submenuY - 4) / rowH;
                if (childIndex >= 0 && childIndex < parent.children.size()) {
                    parent.children.get(childIndex).run();
                    return MenuClickResult.HANDLED;
                }
            }
        }
        if (!in(mx, my, contextMenu.screenX, contextMenu.screenY, contextMenu.width, contextMenu.height)) {
            return MenuClickResult.MISS;
        }
        int index = (my - contextMenu.screenY - 4) / rowH;
        if (index < 0 || index >= contextMenu.items.size()) {
            return MenuClickResult.MISS;
        }
        MenuItem item = contextMenu.items.get(index);
        if (item.hasChildren()) {
            contextMenu.activeSubmenu = index;
            return MenuClickResult.KEEP_OPEN;
        }
        item.run();
        return MenuClickResult.HANDLED;
    }

    /**
     * Builds a menu for whatever is under a right-click. A sidebar playlist gets Play, Rename and
     * Delete. A recorded track row gets play, like, metadata, the event submenu, one Add entry per
     * playlist, and entries specific to the queue or playlist page. Over the player bar or empty
     * space it returns false and leaves no menu.
     */
    private boolean openContextMenu(int mx, int my) {
        contextMenu = null;
        if (my >= this.height - PLAYER_H) {
            return false;
        }
        String playlist = playlistAt(mx, my);
        if (playlist != null) {
            List<MenuItem> items = new ArrayList<>();
            items.add(new MenuItem("Play", () -> {
                List<MusicTrack> playlistTracks = playlistTracks(playlist);
                if (!playlistTracks.isEmpty()) {
                    playTrack(playlistTracks, 0);
                }
            }));
            items.add(new MenuItem("Rename", () -> startRename(playlist)));
            items.add(new MenuItem("Delete", () -> deletePlaylist(playlist)));
            contextMenu = new ContextMenu(mx, my, 110, items);
            return true;
        }
        RowHit row = rowAtScreen(mx, my);
        if (row != null) {
            List<MenuItem> items = new ArrayList<>();
            MusicTrack track = row.track;
            // Actions capture this frame's row list and index, so Play queues the list as shown,
            // starting at that row.
            items.add(new MenuItem("Play", () -> playTrack(row.rows, row.index)));
            items.add(new MenuItem(config.liked.contains(track.configId()) ? "Remove Like" : "Like Song", () -> like(track)));
            items.add(new MenuItem("Edit Metadata", () -> startMetadataEdit(track)));
            List<MenuItem> eventItems = new ArrayList<>();
            for (String eventKey : EVENT_KEYS) {
                eventItems.add(new MenuItem(eventRuleLabel(track, eventKey), () -> toggleEventRule(track, eventKey)));
            }
            items.add(new MenuItem("Event Soundtrack", eventItems));
            for (String name : config.playlists.keySet()) {
                items.add(new MenuItem("Add to " + trim(name, 92), () -> addToPlaylist(track, name)));
            }
            // On the queue page the row index equals the queue position, so it can be passed
            // straight to the controller.
            if (view == View.QUEUE) {
                items.add(new MenuItem("Remove from Queue", () -> playback.removeFromQueue(row.index)));
                items.add(new MenuItem("Move Up in Queue", () -> playback.moveInQueue(row.index, -1)));
                items.add(new MenuItem("Move Down in Queue", () -> playback.moveInQueue(row.index, 1)));
            }
            if (view == View.PLAYLIST && selectedPlaylist != null) {
                items.add(new MenuItem("Remove from Playlist", () -> removeFromPlaylist(track, selectedPlaylist)));
                items.add(new MenuItem("Move Up", () -> moveInPlaylist(track, selectedPlaylist, -1)));
                items.add(new MenuItem("Move Down", () -> moveInPlaylist(track, selectedPlaylist, 1)));
            }
            items.add(new MenuItem("Go to Artist", () -> {
                selectedArtist = track.artist();
                view = View.ARTIST_DETAIL;
                scroll = 0;
            }));
            items.add(new MenuItem("Go to Album", () -> {
                selectedAlbum = track.album();
                view = View.ALBUM_DETAIL;
                scroll = 0;
            }));
            contextMenu = new ContextMenu(mx, my, 170, items);
            return true;
        }
        return false;
    }

    /**
     * Same geometry as clickSidebar: the list area first, then 22 px row boxes on a 23 px pitch
     * offset by sidebarScroll.
     */
    private String playlistAt(int mx, int my) {
        if (mx >= SIDEBAR_W) {
            return null;
        }
        int listTop = sidebarPlaylistTop();
        if (my < listTop - 6 || my >= sidebarPlaylistBottom()) {
            return null;
        }
        int y = listTop - sidebarScroll;
        for (String name : config.playlists.keySet()) {
            if (in(mx, my, 10, y - 6, SIDEBAR_W - 20, 22)) {
                return name;
            }
            y += 23;
        }
        return null;
    }

    /**
     * Returns the first recorded row containing the point, or null.
     */
    private RowHit rowAtScreen(int mx, int my) {
        for (RowHitArea hit : renderedRowHits) {
            if (in(mx, my, hit.x, hit.y, hit.w, hit.h)) {
                return new RowHit(hit.track, hit.rows, hit.index);
            }
        }
        return null;
    }

    /**
     * Label reads Remove or Use for, depending on whether the track is already assigned to the
     * event.
     */
    private String eventRuleLabel(MusicTrack track, String eventKey) {
        List<String> ids = config.settings.eventRules.getOrDefault(eventKey, List.of());
        return (ids.contains(track.configId()) ? "Remove " : "Use for ") + eventLabel(eventKey);
    }

    /**
     * Removes the track's id if present and otherwise appends it, so assigned songs keep the order
     * they were added in.
     */
    private void toggleEventRule(MusicTrack track, String eventKey) {
        List<String> ids = config.settings.eventRules.computeIfAbsent(eventKey, ignored -> new ArrayList<>());
        String id = track.configId();
        if (ids.remove(id)) {
            status("Removed from " + eventLabel(eventKey));
        } else {
            ids.add(id);
            status("Added to " + eventLabel(eventKey));
        }
        save();
    }

    /**
     * Returns the stored settings for a key, first storing the built-in defaults (or a new empty
     * object) when none exist, then passes the defaults to sanitize.
     */
    private MusicPlayerConfig.EventRuleSettings eventSettings(String eventKey) {
        MusicPlayerConfig.EventRuleSettings fallback = MusicPlayerConfig.Settings.defaultEventSettings().get(eventKey);
        MusicPlayerConfig.EventRuleSettings settings = config.settings.eventSettings.get(eventKey);
        if (settings == null) {
            settings = fallback == null ? new MusicPlayerConfig.EventRuleSettings() : fallback;
            config.settings.eventSettings.put(eventKey, settings);
        }
        return settings.sanitize(fallback == null ? new MusicPlayerConfig.EventRuleSettings() : fallback);
    }

    private void ensureSelectedEvent() {
        if (!EVENT_KEYS.contains(selectedEvent)) {
            selectedEvent = EVENT_KEYS.get(0);
        }
    }

    /**
     * Resolves the event's assigned ids against the screen's library in stored order and drops ids
     * that no longer match a track.
     */
    private List<MusicTrack> configuredEventTracks(String eventKey) {
        Map<String, MusicTrack> byId = tracks.stream()
            .collect(Collectors.toMap(MusicTrack::configId, Function.identity(), (a, b) -> a, LinkedHashMap::new));
        return config.settings.eventRules.getOrDefault(eventKey, List.of()).stream()
            .map(byId::get)
            .filter(Objects::nonNull)
            .toList();
    }

    /**
     * Appends the track only when it is not already present; saving and the status message happen
     * only on an actual add.
     */
    private void addToPlaylist(MusicTrack track, String playlist) {
        MusicPlayerConfig.Playlist p = config.playlists.get(playlist);
        if (p == null) {
            return;
        }
        String id = track.configId();
        if (!p.trackIds.contains(id)) {
            p.trackIds.add(id);
            save();
            status("Added to " + playlist);
        }
    }

    /**
     * Saves and reports even when the track was not in the playlist.
     */
    private void removeFromPlaylist(MusicTrack track, String playlist) {
        MusicPlayerConfig.Playlist p = config.playlists.get(playlist);
        if (p == null) {
            return;
        }
        p.trackIds.remove(track.configId());
        save();
        status("Removed from " + playlist);
    }

    /**
     * Moves a track one place up or down. Moves past either end, or for a track not in the
     * playlist, do nothing.
     */
    private void moveInPlaylist(MusicTrack track, String playlist, int delta) {
        MusicPlayerConfig.Playlist p = config.playlists.get(playlist);
        if (p == null) {
            return;
        }
        int index = p.trackIds.indexOf(track.configId());
        int next = index + delta;
        if (index < 0 || next < 0 || next >= p.trackIds.size()) {
            return;
        }
        String id = p.trackIds.remove(index);
        p.trackIds.add(next, id);
        save();
    }

    /**
     * Position of the track's id in the stored list, or -1 when the playlist or the id is missing.
     */
    private int playlistTrackIndex(String playlist, MusicTrack track) {
        MusicPlayerConfig.Playlist p = config.playlists.get(playlist);
        return p == null ? -1 : p.trackIds.indexOf(track.configId());
    }

    /**
     * Row index of the recorded row under the pointer within the list shown, or -1 when there is
     * none or no playlist is selected.
     */
    private int playlistRowIndexAt(int mx, int my) {
        if (selectedPlaylist == null) {
            return -1;
        }
        RowHit hit = rowAtScreen(mx, my);
        return hit == null ? -1 : hit.index;
    }

    /**
     * Moves the track to a target row. Example: ids [A, B, C, D], dragging A to row 2 removes A to
     * give [B, C, D], lowers the target to 1, and inserts to give [B, A, C, D]. The target is
     * clamped to the list size after removal.
     */
    private void dragMoveInPlaylist(MusicTrack track, String playlist, int targetIndex) {
        MusicPlayerConfig.Playlist p = config.playlists.get(playlist);
        if (p == null || targetIndex < 0) {
            return;
        }
        int current = p.trackIds.indexOf(track.configId());
        if (current < 0 || current == targetIndex) {
            return;
        }
        String id = p.trackIds.remove(current);
        if (targetIndex > current) {
            targetIndex--;
        }
        targetIndex = Math.max(0, Math.min(targetIndex, p.trackIds.size()));
        p.trackIds.add(targetIndex, id);
        save();
        status("Moved " + track.title());
    }

    /**
     * Leaving a deleted playlist's page returns to Home so the page never shows a missing
     * playlist.
     */
    private void deletePlaylist(String playlist) {
        config.playlists.remove(playlist);
        if (playlist.equals(selectedPlaylist)) {
            selectedPlaylist = null;
            view = View.HOME;
        }
        save();
        status("Deleted " + playlist);
    }

    /**
     * Shows the rename box at the sidebar, at the last pointer y clamped between 52 and 64 px
     * above the player bar, filled with the current name and focused.
     */
    private void startRename(String playlist) {
        renamingPlaylist = playlist;
        renameBox.setX(18);
        renameBox.setY(Math.max(52, Math.min(height - PLAYER_H - 64, lastMouseY)));
        renameBox.setWidth(SIDEBAR_W - 36);
        renameBox.setValue(playlist);
        renameBox.setVisible(true);
        renameBox.setEditable(true);
        renameBox.setFocused(true);
        setFocused(renameBox);
    }

    /**
     * Applies the new name only when the trimmed text is non-empty, different and not already
     * taken; otherwise the old name stays. The box is hidden either way, and the selected playlist
     * follows the rename.
     */
    private void finishRename() {
        if (renamingPlaylist == null) {
            return;
        }
        String newName = renameBox.getValue().trim();
        if (!newName.isEmpty() && !newName.equals(renamingPlaylist) && !config.playlists.containsKey(newName)) {
            MusicPlayerConfig.Playlist p = config.playlists.remove(renamingPlaylist);
            if (p != null) {
                p.name = newName;
                config.playlists.put(newName, p);
                if (renamingPlaylist.equals(selectedPlaylist)) {
                    selectedPlaylist = newName;
                }
                save();
            }
        }
        cancelRename();
    }

    /**
     * Hides the box and clears rename mode without changing any playlist.
     */
    private void cancelRename() {
        renamingPlaylist = null;
        renameBox.setVisible(false);
        renameBox.setEditable(false);
        renameBox.setFocused(false);
    }

    /**
     * Opens the modal editor and focuses the title box; the fields are filled once here and not
     * again while the editor stays open.
     */
    private void startMetadataEdit(MusicTrack track) {
        editingMetadataTrack = track;
        // Fields show the saved override where there is one, otherwise the track's own values;
        // duration is shown as m:ss, or left blank when unknown.
        MusicPlayerConfig.MetadataOverride override = config.metadataOverrides.get(track.configId());
        metadataTitleBox.setValue(override == null || override.title == null ? track.title() : override.title);
        metadataArtistBox.setValue(override == null || override.artist == null ? track.artist() : override.artist);
        metadataAlbumBox.setValue(override == null || override.album == null ? track.album() : override.album);
        // A stored duration of zero or less counts as unset; 185 s shows as 3:05, and an unknown
        // duration leaves the box empty.
        int duration = override == null || override.durationSeconds <= 0 ? track.durationSeconds() : override.durationSeconds;
        metadataDurationBox.setValue(duration > 0 ? time(duration) : "");
        metadataCoverBox.setValue(override == null || override.coverKey == null ? track.albumArtKey() : override.coverKey);
        setMetadataBoxesVisible(true);
        setFocused(metadataTitleBox);
        metadataTitleBox.setFocused(true);
    }

    /**
     * Dims the whole screen with translucent black, then draws the 430 × 216 panel with labels and
     * buttons. The boxes are repositioned every frame so they follow the panel when the window
     * size changes.
     */
    private void drawMetadataEditor(GuiGraphicsExtractor g, int mx, int my) {
        if (editingMetadataTrack == null || metadataTitleBox == null) {
            return;
        }
        int x = metadataX();
        int y = metadataY();
        int w = 430;
        int h = 216;
        positionMetadataBoxes(x, y);
        g.fill(0, 0, width, height, 0x99000000);
        g.fill(x, y, x + w, y + h, 0xFF141414);
        g.outline(x, y, w, h, DIVIDER);
        g.text(this.font, "Edit Metadata", x + 14, y + 12, TEXT);
        g.text(this.font, trim(editingMetadataTrack.configId(), 330), x + 14, y + 26, MUTED);
        g.text(this.font, "Title", x + 20, y + 53, MUTED);
        g.text(this.font, "Artist", x + 20, y + 79, MUTED);
        g.text(this.font, "Album", x + 20, y + 105, MUTED);
        g.text(this.font, "Duration", x + 20, y + 131, MUTED);
        g.text(this.font, "Cover key", x + 20, y + 157, MUTED);
        smallButton(g, x + 206, y + 182, 58, 22, "Save", mx, my);
        smallButton(g, x + 272, y + 182, 62, 22, "Reset", mx, my);
        smallButton(g, x + 342, y + 182, 62, 22, "Cancel", mx, my);
    }

    /**
     * Rows 26 px apart, starting 48 px below the panel top, to line up with the labels drawn in
     * drawMetadataEditor.
     */
    private void positionMetadataBoxes(int x, int y) {
        int bx = x + 118;
        metadataTitleBox.setX(bx);
        metadataTitleBox.setY(y + 48);
        metadataArtistBox.setX(bx);
        metadataArtistBox.setY(y + 74);
        metadataAlbumBox.setX(bx);
        metadataAlbumBox.setY(y + 100);
        metadataDurationBox.setX(bx);
        metadataDurationBox.setY(y + 126);
        metadataCoverBox.setX(bx);
        metadataCoverBox.setY(y + 152);
        for (EditBox box : List.of(metadataTitleBox, metadataArtistBox, metadataAlbumBox, metadataDurationBox, metadataCoverBox)) {
            box.setWidth(284);
        }
    }

    /**
     * Same button rectangles as drawMetadataEditor. A click outside the panel cancels, and a click
     * inside that hits no button is still consumed.
     */
    private boolean clickMetadataEditor(int mx, int my) {
        int x = metadataX();
        int y = metadataY();
        if (in(mx, my, x + 206, y + 182, 58, 22)) {
            saveMetadataEdit();
            return true;
        }
        if (in(mx, my, x + 272, y + 182, 62, 22)) {
            resetMetadataEdit();
            return true;
        }
        if (in(mx, my, x + 342, y + 182, 62, 22)) {
            cancelMetadataEdit();
            return true;
        }
        if (!in(mx, my, x, y, 430, 216)) {
            cancelMetadataEdit();
            return true;
        }
        return true;
    }

    /**
     * Stores every field trimmed as typed. Blank strings are kept, but applyMetadataOverride
     * treats them as unset. The editor closes before the save and reload so the rebuilt library,
     * albums and playlists use the new override.
     */
    private void saveMetadataEdit() {
        if (editingMetadataTrack == null) {
            return;
        }
        MusicPlayerConfig.MetadataOverride override = new MusicPlayerConfig.MetadataOverride();
        override.title = metadataTitleBox.getValue().trim();
        override.artist = metadataArtistBox.getValue().trim();
        override.album = metadataAlbumBox.getValue().trim();
        override.durationSeconds = parseDuration(metadataDurationBox.getValue(), editingMetadataTrack.durationSeconds());
        override.coverKey = metadataCoverBox.getValue().trim();
        config.metadataOverrides.put(editingMetadataTrack.configId(), override);
        cancelMetadataEdit();
        save();
        reloadLibrary();
        status("Saved metadata override");
    }

    /**
     * Drops the stored override, so the reload restores the track's own values.
     */
    private void resetMetadataEdit() {
        if (editingMetadataTrack == null) {
            return;
        }
        config.metadataOverrides.remove(editingMetadataTrack.configId());
        cancelMetadataEdit();
        save();
        reloadLibrary();
        status("Reset metadata override");
    }

    /**
     * Closes the editor without touching config.
     */
    private void cancelMetadataEdit() {
        editingMetadataTrack = null;
        setMetadataBoxesVisible(false);
    }

    /**
     * Skips boxes that have not been created yet, and takes focus from the boxes as they are
     * hidden.
     */
    private void setMetadataBoxesVisible(boolean visible) {
        for (EditBox box : List.of(metadataTitleBox, metadataArtistBox, metadataAlbumBox, metadataDurationBox, metadataCoverBox)) {
            if (box == null) {
                continue;
            }
            box.setVisible(visible);
            box.setEditable(visible);
            if (!visible) {
                box.setFocused(false);
            }
        }
    }

    /**
     * Centred horizontally but never left of the sidebar plus 20: a width of 854 gives (854 − 430)
     * / 2 = 212.
     */
    private int metadataX() {
        return Math.max(SIDEBAR_W + 20, (width - 430) / 2);
    }

    /**
     * Centred in the space above the player bar, never higher than y 58.
     */
    private int metadataY() {
        return Math.max(58, (height - PLAYER_H - 216) / 2);
    }

    /**
     * Accepts minutes:seconds or plain seconds: "3:05" gives 185 and "90" gives 90. Results are at
     * least 1, so "0" gives 1. Empty or unparsable text, including a second colon as in "1:2:3",
     * returns the fallback.
     */
    private int parseDuration(String value, int fallback) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) {
            return fallback;
        }
        try {
            if (trimmed.contains(":")) {
                String[] parts = trimmed.split(":", 2);
                return Math.max(1, Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim()));
            }
            return Math.max(1, Integer.parseInt(trimmed));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Mirrors drawSidebar: nav links from y 58 on a 24 px pitch. Choosing a link clears the
     * selections and the search text and resets scroll.
     */
    private boolean clickSidebar(int mx, int my) {
        int y = 58;
        for (View v : List.of(View.HOME, View.QUEUE, View.SONGS, View.ALBUMS, View.ARTISTS, View.LIKED, View.SETTINGS, View.EVENTS, View.IMPORTS)) {
            if (in(mx, my, 10, y - 6, SIDEBAR_W - 20, 22)) {
                view = v;
                selectedPlaylist = null;
                selectedArtist = null;
                selectedAlbum = null;
                searchBox.setValue("");
                scroll = 0;
                return true;
            }
            y += 24;
        }
        int listTop = sidebarPlaylistTop();
        int listBottom = sidebarPlaylistBottom();
        // Outside the visible list area, y is pushed far off-screen so no playlist row can match a
        // click hidden by the scissor.
        y = my >= listTop - 6 && my < listBottom ? listTop - sidebarScroll : -100000;
        for (String name : config.playlists.keySet()) {
            if (in(mx, my, 10, y - 6, SIDEBAR_W - 20, 22)) {
                view = View.PLAYLIST;
                selectedPlaylist = name;
                searchBox.setValue("");
                scroll = 0;
                return true;
            }
            y += 23;
        }
        int by = this.height - PLAYER_H - 34;
        if (in(mx, my, 16, by, SIDEBAR_W - 32, 22)) {
            // createPlaylist also opens a rename for the new playlist.
            createPlaylist();
            return true;
        }
        // Any other click left of the sidebar edge is consumed, so it never reaches the main
        // content; the player bar below it, with its like mark, still gets its clicks.
        return mx < SIDEBAR_W && my < this.height - PLAYER_H;
    }

    /**
     * Mirrors the drawing geometry of the current view, using y = 66 − scroll as the content top.
     */
    private boolean clickMain(int mx, int my, boolean doubleClick) {
        int x = SIDEBAR_W + 18;
        int y = 66 - scroll;
        int w = this.width - SIDEBAR_W - 36;
        if (view == View.HOME && in(mx, my, x + w - 136, y - 4, 136, 22)) {
            playSmartContext();
            return true;
        }
        if (view == View.SETTINGS) {
            return clickSettings(mx, my, x, y);
        }
        if (view == View.EVENTS) {
            return clickEvents(mx, my, x, y, w);
        }
        if (view == View.IMPORTS) {
            return clickImports(mx, my, x, y);
        }
        if (view == View.SONGS || view == View.QUEUE || view == View.LIKED || view == View.PLAYLIST || view == View.ALBUM_DETAIL || view == View.ARTIST_DETAIL || view == View.SEARCH) {
            // Header offset per page: 16 below the SONGS heading on search, 88 below the artist
            // banner, and 38 below a page title elsewhere.
            int tableY = y + (view == View.SEARCH ? 16 : view == View.ARTIST_DETAIL ? 88 : 38);
            RowHit clicked = rowAtScreen(mx, my);
            if (clicked != null) {
                // On the queue page a row click jumps within the existing queue instead of
                // replacing it.
                if (view == View.QUEUE) {
                    playback.playQueueIndex(clicked.index);
                    afterPlaybackStarted();
                } else {
                    playTrack(clicked.rows, clicked.index);
                }
                return true;
            }
            if (in(mx, my, x, tableY, w, 22)) {
                clickHeader(mx, x, w);
                return true;
            }
        }
        if (view == View.ALBUMS || view == View.ARTIST_DETAIL) {
            // On the artist page, the 48 is the 24 px gap plus the album grid's own title row,
            // which reaches the first row of cards.
            int albumY = view == View.ALBUMS ? y + 24 : y + 88 + ROW_H * (artists.getOrDefault(selectedArtist, List.of()).size() + 2) + 48;
            // Same album list as drawn: filtered to the selected artist on the artist page
            String artistFilter = view == View.ALBUMS ? null : selectedArtist;
            List<String> albumNames = albums.keySet().stream()
                .filter(a -> artistFilter == null || albums.get(a).stream().anyMatch(t -> artistFilter.equals(t.artist())))
                .sorted()
                .toList();
            String album = cardNameAt(mx, my, x, albumY, w, albumNames);
            if (album != null) {
                selectedAlbum = album;
                view = View.ALBUM_DETAIL;
                scroll = 0;
                return true;
            }
        }
        if (view == View.ARTISTS) {
            String artist = cardNameAt(mx, my, x, y, w, artists.keySet().stream().sorted().toList());
            if (artist != null) {
                selectedArtist = artist;
                view = View.ARTIST_DETAIL;
                scroll = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Row i changes the setting that drawSettings draws at row i. Settings that affect the
     * controller are pushed to it at once, and every change is saved.
     */
    private boolean clickSettings(int mx, int my, int x, int y) {
        int rowY = y + 42;
        int bw = Math.min(360, this.width - SIDEBAR_W - 36);
        for (int i = 0; i < 11; i++) {
            if (!in(mx, my, x, rowY + i * 26, bw, 22)) {
                continue;
            }
            if (i == 0) {
                config.settings.showToast = !config.settings.showToast;
            } else if (i == 1) {
                config.settings.toastSide = "right".equals(config.settings.toastSide) ? "left" : "right";
            } else if (i == 2) {
                // Steps through the cycle 2500 → 3600 → 6000 → 2500 ms.
                config.settings.toastDurationMs = config.settings.toastDurationMs < 3600 ? 3600 : config.settings.toastDurationMs < 6000 ? 6000 : 2500;
            } else if (i == 3) {
                config.settings.reducedAnimations = !config.settings.reducedAnimations;
            } else if (i == 4) {
                config.settings.suppressVanillaMusic = !config.settings.suppressVanillaMusic;
                playback.setSuppressVanillaMusic(config.settings.suppressVanillaMusic);
            } else if (i == 5) {
                config.settings.audioFades = !config.settings.audioFades;
                playback.setFadeSettings(config.settings.audioFades, config.settings.fadeDurationMs);
            } else if (i == 6) {
                config.settings.fadeDurationMs = nextFadeDuration(config.settings.fadeDurationMs);
                playback.setFadeSettings(config.settings.audioFades, config.settings.fadeDurationMs);
            } else if (i == 7) {
                config.settings.eventRulesEnabled = !config.settings.eventRulesEnabled;
            } else if (i == 8) {
                config.settings.storyEventsEnabled = !config.settings.storyEventsEnabled;
            } else if (i == 9) {
                config.settings.eventCooldownSeconds = nextEventCooldown(config.settings.eventCooldownSeconds);
            } else if (i == 10) {
                config.settings.showKeybindHints = !config.settings.showKeybindHints;
            }
            save();
            return true;
        }
        return false;
    }

    /**
     * Mirrors drawEvents. A list row selects its event, the five panel rows change the selected
     * event's settings, and the two buttons clear its songs or restore its default timing.
     */
    private boolean clickEvents(int mx, int my, int x, int y, int w) {
        ensureSelectedEvent();
        int listW = Math.min(184, Math.max(150, w / 4));
        int listY = y + 42;
        for (int i = 0; i < EVENT_KEYS.size(); i++) {
            if (in(mx, my, x, listY + i * 24, listW, 22)) {
                selectedEvent = EVENT_KEYS.get(i);
                return true;
            }
        }

        int panelX = x + listW + 20;
        int panelW = Math.max(260, w - listW - 20);
        int bw = Math.min(360, panelW);
        int rowY = y + 84;
        MusicPlayerConfig.EventRuleSettings settings = eventSettings(selectedEvent);
        for (int i = 0; i < 5; i++) {
            if (!in(mx, my, panelX, rowY + i * 26, bw, 22)) {
                continue;
            }
            if (i == 0) {
                settings.enabled = !settings.enabled;
            } else if (i == 1) {
                settings.minActiveSeconds = nextEventSeconds(settings.minActiveSeconds, true);
            } else if (i == 2) {
                settings.delaySeconds = nextEventSeconds(settings.delaySeconds, false);
            } else if (i == 3) {
                settings.cooldownSeconds = nextEventCooldownFine(settings.cooldownSeconds);
            } else if (i == 4) {
                settings.replaceCurrent = !settings.replaceCurrent;
            }
            save();
            return true;
        }

        if (in(mx, my, panelX, rowY + 136, 104, 22)) {
            config.settings.eventRules.computeIfAbsent(selectedEvent, ignored -> new ArrayList<>()).clear();
            status("Cleared " + eventLabel(selectedEvent) + " songs");
            save();
            return true;
        }
        if (in(mx, my, panelX + 114, rowY + 136, 118, 22)) {
            MusicPlayerConfig.EventRuleSettings fallback = MusicPlayerConfig.Settings.defaultEventSettings().get(selectedEvent);
            config.settings.eventSettings.put(selectedEvent, fallback == null ? new MusicPlayerConfig.EventRuleSettings() : fallback);
            status("Reset " + eventLabel(selectedEvent) + " timing");
            save();
            return true;
        }
        return false;
    }

    /**
     * Steps through fixed presets; the minimum active time also offers 120 and 300 s.
     */
    private int nextEventSeconds(int current, boolean allowLarge) {
        int[] values = allowLarge
            ? new int[]{0, 2, 5, 8, 12, 20, 45, 60, 120, 300}
            : new int[]{0, 2, 5, 8, 12, 20, 45, 60};
        return nextValue(current, values);
    }

    private int nextEventCooldownFine(int current) {
        return nextValue(current, new int[]{15, 30, 60, 120, 180, 300, 600, 1200, 3600, 86400});
    }

    /**
     * Returns the first preset greater than current, wrapping to the first preset: 60 moves to 120
     * in the cooldown list, and 86400 wraps to 15.
     */
    private int nextValue(int current, int[] values) {
        for (int value : values) {
            if (current < value) {
                return value;
            }
        }
        return values[0];
    }

    /**
     * Same button offsets as drawImports. Install falls back to opening the converter help where
     * automatic install is unavailable.
     */
    private boolean clickImports(int mx, int my, int x, int y) {
        int buttonY = y + 42;
        int bx = x;
        if (in(mx, my, bx, buttonY, 96, 22)) {
            if (ImportSongManager.openImportFolder()) {
                status("Opened import folder");
            } else {
                status("Could not open import folder");
            }
            return true;
        }
        bx += 106;
        if (in(mx, my, bx, buttonY, 72, 22)) {
            reloadLibrary();
            status("Import folder rescanned");
            return true;
        }
        bx += 82;
        if (in(mx, my, bx, buttonY, 82, 22)) {
            if (ImportSongManager.canInstallConverterAutomatically()) {
                ImportSongManager.startConverterInstall();
                status("Installing converter");
            } else if (ImportSongManager.openFfmpegHelp()) {
                status("Opened converter help");
            } else {
                status("Could not open converter help");
            }
            return true;
        }
        bx += 92;
        if (in(mx, my, bx, buttonY, 82, 22)) {
            ImportSongManager.startConversion();
            status("Converting imports");
            return true;
        }
        bx += 92;
        if (in(mx, my, bx, buttonY, 62, 22)) {
            if (ImportSongManager.openToolsFolder()) {
                status("Opened tools folder");
            } else {
                status("Could not open tools folder");
            }
            return true;
        }
        bx += 72;
        if (in(mx, my, bx, buttonY, 52, 22)) {
            if (ImportSongManager.openFfmpegHelp()) {
                status("Opened converter help");
            } else {
                status("Could not open converter help");
            }
            return true;
        }
        return false;
    }

    /**
     * Cycles 150 → 450 → 900 → 1500 → 2500 → 150 ms; values between presets jump to the next
     * preset.
     */
    private int nextFadeDuration(int current) {
        if (current < 300) {
            return 450;
        }
        if (current < 700) {
            return 900;
        }
        if (current < 1300) {
            return 1500;
        }
        if (current < 2200) {
            return 2500;
        }
        return 150;
    }

    /**
     * Cycles 60 → 180 → 300 → 600 → 60 s.
     */
    private int nextEventCooldown(int current) {
        if (current < 90) {
            return 180;
        }
        if (current < 240) {
            return 300;
        }
        if (current < 450) {
            return 600;
        }
        return 60;
    }

    /**
     * Queues the tracks suited to where the player is, or the whole sorted library when none
     * match, starting from an arbitrary index.
     */
    private void playSmartContext() {
        List<MusicTrack> picked = smartContextTracks();
        if (picked.isEmpty()) {
            picked = sortedTracks(tracks);
        }
        if (picked.isEmpty()) {
            return;
        }
        // floorMod keeps the index in range even when the truncated nanoTime value is negative.
        int start = Math.floorMod((int) System.nanoTime(), picked.size());
        playback.playQueue(picked, start);
        afterPlaybackStarted();
        status("Playing " + smartContextLabel());
    }

    /**
     * Checks the player's situation in priority order: underwater, Nether, End, below y 32,
     * raining, then the default. The rain branch picks the same tracks as the default and differs
     * only in its status label. Without a level it returns the whole sorted library.
     */
    private List<MusicTrack> smartContextTracks() {
        if (minecraft == null || minecraft.level == null) {
            return sortedTracks(tracks);
        }
        String dimension = minecraft.level.dimension().identifier().getPath();
        if (minecraft.player != null && minecraft.player.isUnderWater()) {
            return matchingTracks(t -> soundPathContains(t, "/water/") || List.of("Axolotl", "Dragon Fish", "Shuniji").contains(t.title()));
        }
        if (dimension.contains("nether")) {
            return matchingTracks(t -> "Nether".equals(t.album()) || soundPathContains(t, "/nether/"));
        }
        if (dimension.contains("end")) {
            return matchingTracks(t -> "The End".equals(t.album()));
        }
        if (minecraft.player != null && minecraft.player.blockPosition().getY() < 32) {
            return matchingTracks(t -> t.album().equals("Caves & Cliffs") || t.title().equals("Ancestry"));
        }
        if (minecraft.level.isRaining()) {
            return matchingTracks(t -> t.album().contains("Minecraft") && !t.album().equals("Music Discs"));
        }
        return matchingTracks(t -> t.album().contains("Minecraft") && !t.album().equals("Music Discs"));
    }

    /**
     * Follows the same order as smartContextTracks so the status text names the branch that was
     * taken.
     */
    private String smartContextLabel() {
        if (minecraft == null || minecraft.level == null) {
            return "your library";
        }
        String dimension = minecraft.level.dimension().identifier().getPath();
        if (minecraft.player != null && minecraft.player.isUnderWater()) {
            return "underwater tracks";
        }
        if (dimension.contains("nether")) {
            return "Nether tracks";
        }
        if (dimension.contains("end")) {
            return "End tracks";
        }
        if (minecraft.player != null && minecraft.player.blockPosition().getY() < 32) {
            return "cave tracks";
        }
        if (minecraft.level.isRaining()) {
            return "rainy overworld tracks";
        }
        return "overworld tracks";
    }

    /**
     * Filters the library and applies the current sort.
     */
    private List<MusicTrack> matchingTracks(Predicate<MusicTrack> predicate) {
        return sortedTracks(tracks.stream().filter(predicate).toList());
    }

    /**
     * Same geometry as drawPlayer. The seek and volume hit areas are taller than the 4 px bars so
     * they are easy to hit, and every click on the bar is consumed, even one that misses all
     * controls.
     */
    private boolean clickPlayer(int mx, int my) {
        int y = this.height - PLAYER_H;
        int center = this.width / 2;
        int buttonW = 34;
        int gap = 10;
        int playW = 30;
        int controlsW = buttonW * 4 + playW + gap * 4;
        int controlsX = center - controlsW / 2;
        if (in(mx, my, controlsX, y + 14, buttonW, 20)) {
            playback.previous();
            afterPlaybackStarted();
            return true;
        }
        if (in(mx, my, controlsX + buttonW + gap, y + 14, buttonW, 20)) {
            playback.toggleShuffle();
            return true;
        }
        if (in(mx, my, controlsX + (buttonW + gap) * 2, y + 10, playW, 26)) {
            togglePlay();
            return true;
        }
        int rightX = controlsX + (buttonW + gap) * 2 + playW + gap;
        if (in(mx, my, rightX, y + 14, buttonW, 20)) {
            playback.cycleRepeat();
            return true;
        }
        if (in(mx, my, rightX + buttonW + gap, y + 14, buttonW, 20)) {
            playback.next();
            afterPlaybackStarted();
            return true;
        }
        int barX = center - 150;
        if (in(mx, my, barX, y + 43, 300, 20)) {
            // The fraction is the click position along the 300 px bar; a false return means the
            // current track cannot seek.
            if (!playback.seekToFraction((mx - barX) / 300.0f)) {
                status("Seeking is not available for Minecraft music");
            }
            return true;
        }
        int vx = this.width - 148;
        if (in(mx, my, vx, y + 45, 112, 18)) {
            // Volume is the click position along the 112 px slider, from 0 up to just under 1, and
            // is saved at once.
            playback.setVolume((mx - vx) / 112.0f);
            save();
            return true;
        }
        MusicTrack now = playback.getNowPlaying();
        if (now != null && in(mx, my, 134, y + 20, 28, 28)) {
            like(now);
            return true;
        }
        return true;
    }

    /**
     * Toggles pause when something is loaded; otherwise it starts the library from its first
     * track.
     */
    private void togglePlay() {
        if (playback.getNowPlaying() != null) {
            playback.togglePause();
        } else if (!tracks.isEmpty()) {
            playTrack(tracks, 0);
        }
    }

    /**
     * Replaces the queue with source and starts at index, which is raised to 0 if negative.
     */
    private void playTrack(List<MusicTrack> source, int index) {
        playback.playQueue(source, Math.max(0, index));
        afterPlaybackStarted();
    }

    /**
     * Records the new track as recent, which also saves, and shows the toast.
     */
    private void afterPlaybackStarted() {
        MusicTrack now = playback.getNowPlaying();
        if (now != null) {
            markRecent(now);
            ModNowPlayingToast.show(minecraft, now, config.settings);
        }
    }

    /**
     * Picks the column from the click's x using the header layout: # near the left edge, TIME near
     * the right, ALBUM from 10 px before its column, otherwise TITLE. Clicking the current column
     * flips the direction; a new column starts ascending.
     */
    private void clickHeader(int mx, int x, int w) {
        String next = "title";
        if (mx < x + 34) {
            next = "index";
        } else if (mx > x + w - 70) {
            next = "duration";
        } else if (mx > x + Math.max(190, w / 2) - 10) {
            next = "album";
        }
        if (next.equals(sortKey)) {
            sortAscending = !sortAscending;
        } else {
            sortKey = next;
            sortAscending = true;
        }
    }

    /**
     * Inverse of drawNameGrid's layout; the gaps between cards match nothing.
     */
    private String cardNameAt(int mx, int my, int x, int y, int w, List<String> names) {
        int cols = Math.max(1, w / 118);
        for (int i = 0; i < names.size(); i++) {
            int cx = x + (i % cols) * 118;
            int cy = y + (i / cols) * 118;
            if (in(mx, my, cx, cy, 104, 104)) {
                return names.get(i);
            }
        }
        return null;
    }

    /**
     * tracks must be rebuilt first, because grouping and playlist seeding both read it.
     */
    private void reloadLibrary() {
        tracks = loadConfiguredTracks(config);
        albums = groupBy(MusicTrack::album);
        artists = groupBy(MusicTrack::artist);
        seedBuiltInPlaylists();
    }

    /**
     * Applies stored overrides to every track that MusicLibrary loads.
     */
    private static List<MusicTrack> loadConfiguredTracks(MusicPlayerConfig.State config) {
        return MusicLibrary.loadAllTracks().stream()
            .map(track -> applyMetadataOverride(track, config))
            .toList();
    }

    /**
     * Builds a new track with each non-blank override field, trimmed, in place of the original
     * value. id, sound event and sound path always come from the original, and a duration of zero
     * or less keeps the original.
     */
    private static MusicTrack applyMetadataOverride(MusicTrack track, MusicPlayerConfig.State config) {
        MusicPlayerConfig.MetadataOverride override = config.metadataOverrides.get(track.configId());
        if (override == null || override.isEmpty()) {
            return track;
        }
        String title = override.title == null || override.title.isBlank() ? track.title() : override.title.trim();
        String artist = override.artist == null || override.artist.isBlank() ? track.artist() : override.artist.trim();
        String album = override.album == null || override.album.isBlank() ? track.album() : override.album.trim();
        int duration = override.durationSeconds > 0 ? override.durationSeconds : track.durationSeconds();
        String coverKey = override.coverKey == null || override.coverKey.isBlank() ? track.albumArtKey() : override.coverKey.trim();
        return new MusicTrack(track.id(), track.soundEvent(), title, artist, album, duration, track.soundPath(), coverKey);
    }

    /**
     * Sorts a copy of the source by the current key. index means position in the library list, and
     * title sorting breaks ties by artist.
     */
    private List<MusicTrack> sortedTracks(List<MusicTrack> source) {
        Comparator<MusicTrack> cmp = switch (sortKey) {
            case "album" -> Comparator.comparing(MusicTrack::album).thenComparing(MusicTrack::title);
            case "duration" -> Comparator.comparingInt(MusicTrack::durationSeconds);
            case "index" -> Comparator.comparing(t -> tracks.indexOf(t));
            default -> Comparator.comparing(MusicTrack::title).thenComparing(MusicTrack::artist);
        };
        if (!sortAscending) {
            cmp = cmp.reversed();
        }
        return source.stream().sorted(cmp).toList();
    }

    /**
     * Liked tracks in library order; liked ids with no matching track are skipped.
     */
    private List<MusicTrack> likedTracks() {
        return tracks.stream().filter(t -> config.liked.contains(t.configId())).toList();
    }

    /**
     * Recents in stored order, newest first, with stale ids dropped.
     */
    private List<MusicTrack> recentTracks() {
        Map<String, MusicTrack> byId = tracks.stream()
            .collect(Collectors.toMap(MusicTrack::configId, Function.identity(), (a, b) -> a, LinkedHashMap::new));
        return config.recents.stream().map(byId::get).filter(Objects::nonNull).toList();
    }

    /**
     * Resolves a playlist's ids against the library. Duplicate ids appear once and ids with no
     * track are dropped, so row indexes can differ from positions in trackIds.
     */
    private List<MusicTrack> playlistTracks(String name) {
        MusicPlayerConfig.Playlist p = config.playlists.get(name);
        if (p == null) {
            return List.of();
        }
        Set<String> ids = new LinkedHashSet<>(p.trackIds);
        // Keep the playlist's own order so moves and drags show up
        Map<String, MusicTrack> byId = tracks.stream()
            .collect(Collectors.toMap(MusicTrack::configId, Function.identity(), (a, b) -> a, LinkedHashMap::new));
        return ids.stream().map(byId::get).filter(Objects::nonNull).toList();
    }

    /**
     * Also saves, unlike the static form used by playAutomaticEvent.
     */
    private void markRecent(MusicTrack t) {
        markRecent(config, t);
        save();
    }

    /**
     * Moves the id to the front, removing any earlier entry, and keeps at most 20 entries by
     * trimming from the end.
     */
    private static void markRecent(MusicPlayerConfig.State state, MusicTrack t) {
        String id = t.configId();
        state.recents.remove(id);
        state.recents.add(0, id);
        while (state.recents.size() > 20) {
            state.recents.remove(state.recents.size() - 1);
        }
    }

    /**
     * Toggles the like: remove returns false when the id was absent, and only then is it added.
     */
    private void like(MusicTrack track) {
        String id = track.configId();
        if (!config.liked.remove(id)) {
            config.liked.add(id);
        }
        save();
    }

    /**
     * Picks the first free name, New Playlist 1, then 2, and so on, opens the new playlist and
     * starts renaming it.
     */
    private void createPlaylist() {
        int i = 1;
        String name;
        do {
            name = "New Playlist " + i++;
        } while (config.playlists.containsKey(name));
        config.playlists.put(name, MusicPlayerConfig.Playlist.user(name));
        selectedPlaylist = name;
        view = View.PLAYLIST;
        save();
        startRename(name);
    }

    /**
     * Copies the live volume into config first, so every save also keeps the slider position.
     */
    private void save() {
        config.playerVolume = playback.getVolume();
        MusicPlayerConfig.save(config);
    }

    /**
     * Shows the message for 2.2 seconds under the seek bar.
     */
    private void status(String message) {
        statusMessage = message;
        statusUntilMs = System.currentTimeMillis() + 2200;
    }

    /**
     * Ensures the four built-in playlists exist; runs on every library reload.
     */
    private void seedBuiltInPlaylists() {
        seedPlaylist("Nether Ambience", t -> t.album().equals("Nether"));
        seedPlaylist("The End", t -> t.album().equals("The End"));
        seedPlaylist("Peaceful Mode", t -> t.album().contains("Minecraft") && !t.album().equals("Music Discs"));
        seedPlaylist("Disc Collection", t -> t.album().equals("Music Discs"));
    }

    /**
     * Creates the playlist when missing and fills it only while it is empty, so a user-emptied
     * built-in playlist is refilled on the next reload.
     */
    private void seedPlaylist(String name, Predicate<MusicTrack> predicate) {
        MusicPlayerConfig.Playlist p = config.playlists.get(name);
        if (p == null) {
            p = MusicPlayerConfig.Playlist.builtIn(name);
            config.playlists.put(name, p);
        }
        if (p.trackIds.isEmpty()) {
            p.trackIds = tracks.stream().filter(predicate).map(MusicTrack::configId).collect(Collectors.toCollection(ArrayList::new));
        }
    }

    /**
     * Groups the library by the given key, keeping groups in first-seen order.
     */
    private Map<String, List<MusicTrack>> groupBy(Function<MusicTrack, String> key) {
        return tracks.stream().collect(Collectors.groupingBy(key, LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * q must already be trimmed and lowercased, as drawSearch does.
     */
    private boolean matches(MusicTrack t, String q) {
        return t.title().toLowerCase(Locale.ROOT).contains(q)
            || t.artist().toLowerCase(Locale.ROOT).contains(q)
            || t.album().toLowerCase(Locale.ROOT).contains(q);
    }

    /**
     * Maps the overworld clock to hours: each 1000 ticks is one hour and tick 0 is 6 o'clock. 0
     * gives hour 6 (morning), 6000 gives 12 (afternoon) and 13000 gives 19 (evening). Without a
     * level it uses 6000.
     */
    private String greeting() {
        long dayTime = 6000L;
        if (minecraft != null && minecraft.level != null) {
            dayTime = minecraft.level.getOverworldClockTime() % 24000L;
        }
        int hour = (int) (((dayTime / 1000L) + 6L) % 24L);
        if (hour >= 5 && hour < 12) {
            return "Good morning";
        }
        if (hour >= 12 && hour < 18) {
            return "Good afternoon";
        }
        return "Good evening";
    }

    /**
     * Plain card background with a hover shade.
     */
    private void cardBase(GuiGraphicsExtractor g, int x, int y, int w, int h, int mx, int my) {
        g.fill(x, y, x + w, y + h, in(mx, my, x, y, w, h) ? SURFACE_HOVER : SURFACE);
    }

    /**
     * Draws the album's 256 × 256 texture into a size × size square when one exists. Otherwise it
     * draws a colour from the seed with a lighter inset and a note sign.
     */
    private void albumArt(GuiGraphicsExtractor g, int x, int y, int size, String seed) {
        Identifier texture = albumTextureFor(seed);
        if (texture != null) {
            g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0.0f, 0.0f, size, size, 256, 256, 256, 256);
            return;
        }
        int c = colorFor(seed, ACCENT);
        g.fill(x, y, x + size, y + size, c);
        // Keeps the outer colour's RGB and replaces its alpha with 0x66 for the inset.
        g.fill(x + 4, y + 4, x + size - 4, y + size - 4, (c & 0x00FFFFFF) | 0x66000000);
        g.centeredText(this.font, "\u266a", x + size / 2, y + size / 2 - 4, TEXT);
    }

    /**
     * Nine known covers, each stored under the key that albumKey gives for the album's display
     * name.
     */
    private static Map<String, Identifier> buildAlbumTextures() {
        Map<String, Identifier> textures = new LinkedHashMap<>();
        textures.put("minecraft", albumTexture("minecraft"));
        textures.put("minecraft_volume_alpha", albumTexture("minecraft_volume_alpha"));
        textures.put("minecraft_volume_beta", albumTexture("minecraft_volume_beta"));
        textures.put("nether", albumTexture("nether"));
        textures.put("the_end", albumTexture("the_end"));
        textures.put("menu_title_screen", albumTexture("menu_title_screen"));
        textures.put("music_discs", albumTexture("music_discs"));
        textures.put("wild_update", albumTexture("wild_update"));
        textures.put("caves_cliffs", albumTexture("caves_cliffs"));
        return textures;
    }

    /**
     * Path inside the overtune namespace for a cover image.
     */
    private static Identifier albumTexture(String name) {
        return Identifier.fromNamespaceAndPath("overtune", "textures/music/albums/" + name + ".png");
    }

    /**
     * Looks up a cover by album name through albumKey; names that do not normalise to one of the
     * nine keys get null.
     */
    public static Identifier albumTextureFor(String album) {
        return ALBUM_TEXTURES.get(albumKey(album));
    }

    /**
     * Lowercases, drops ampersands, turns slashes and hyphens into spaces, collapses other runs
     * into underscores and trims edge underscores. Caves & Cliffs becomes caves_cliffs, and
     * Minecraft - Volume Alpha becomes minecraft_volume_alpha.
     */
    private static String albumKey(String album) {
        if (album == null) {
            return "";
        }
        return album.toLowerCase(Locale.ROOT)
            .replace("&", "")
            .replace("/", " ")
            .replace("-", " ")
            .replaceAll("[^a-z0-9]+", "_")
            .replaceAll("^_+|_+$", "");
    }

    /**
     * Derives a stable colour from the string's hash: red 45..134, green 80..169, blue 55..134,
     * fully opaque. Null or empty input gives the fallback.
     */
    private int colorFor(String value, int fallback) {
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        int hash = value.hashCode();
        int r = 45 + Math.floorMod(hash, 90);
        int gr = 80 + Math.floorMod(hash >> 8, 90);
        int b = 55 + Math.floorMod(hash >> 16, 80);
        return 0xFF000000 | (r << 16) | (gr << 8) | b;
    }

    /**
     * Returns the text unchanged when it fits; otherwise drops characters from the end until it
     * fits in the width less the ellipsis, then appends "...". Null becomes empty.
     */
    private String trim(String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        if (this.font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        int max = Math.max(1, maxWidth - this.font.width(ellipsis));
        String out = text;
        while (!out.isEmpty() && this.font.width(out) > max) {
            out = out.substring(0, out.length() - 1);
        }
        return out + ellipsis;
    }

    /**
     * Formats seconds as m:ss with negatives shown as 0:00: 185 gives 3:05.
     */
    private String time(int seconds) {
        int m = Math.max(0, seconds) / 60;
        int s = Math.max(0, seconds) % 60;
        return m + ":" + (s < 10 ? "0" + s : s);
    }

    /**
     * Half-open rectangle test: the right and bottom edges are outside.
     */
    private boolean in(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    /**
     * Pages of the main pane; drawMain and clickMain branch on these.
     */
    private enum View {
        HOME,
        QUEUE,
        SONGS,
        ALBUMS,
        ARTISTS,
        LIKED,
        PLAYLIST,
        ALBUM_DETAIL,
        ARTIST_DETAIL,
        SEARCH,
        SETTINGS,
        EVENTS,
        IMPORTS
    }

    /**
     * x and y are where the menu was requested. The screen fields, height and submenu bounds are
     * filled in by the draw methods each frame and read by click handling.
     */
    private static final class ContextMenu {
        final int x;
        final int y;
        int screenX;
        int screenY;
        final int width;
        int height;
        final List<MenuItem> items;
        /**
         * Index of the item whose submenu is open, or -1.
         */
        int activeSubmenu = -1;
        int submenuX;
        int submenuY;
        int submenuWidth;
        int submenuHeight;

        ContextMenu(int x, int y, int width, List<MenuItem> items) {
            this.x = x;
            this.y = y;
            this.screenX = x;
            this.screenY = y;
            this.width = width;
            this.items = items;
        }
    }

    /**
     * A leaf runs its action; a parent holds children and has no action, so run() does nothing for
     * it.
     */
    private static final class MenuItem {
        final String label;
        final Runnable action;
        final List<MenuItem> children;

        MenuItem(String label, Runnable action) {
            this.label = label;
            this.action = action;
            this.children = List.of();
        }

        MenuItem(String label, List<MenuItem> children) {
            this.label = label;
            this.action = null;
            this.children = children == null ? List.of() : children;
        }

        boolean hasChildren() {
            return !children.isEmpty();
        }

        void run() {
            if (action != null) {
                action.run();
            }
        }
    }

    /**
     * MISS lets the click continue, HANDLED consumes it and closes the menu, and KEEP_OPEN
     * consumes it and leaves the menu open.
     */
    private enum MenuClickResult {
        MISS,
        HANDLED,
        KEEP_OPEN
    }

    /**
     * A clicked row: the track, the whole list it was shown in, and its index in that list.
     */
    private record RowHit(MusicTrack track, List<MusicTrack> rows, int index) {
    }

    /**
     * A row's rectangle recorded during drawing, together with the same track, list and index that
     * RowHit carries.
     */
    private record RowHitArea(int x, int y, int w, int h, MusicTrack track, List<MusicTrack> rows, int index) {
    }
}

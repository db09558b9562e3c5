#!/usr/bin/env python3
"""Builds /db, the data tables of the screen state machine.

Output: src/main/resources/db.  Python 3, stdlib only.  Run: python3 tools/resgen/db.py

Layout read by initialize(): 3 header bytes (ignored), s8 table count, then per table:
s8 column count C, C column byte widths, u16 row count R, R*C values big-endian, first byte sign-extended.

Everything below is a readable description; build() packs it.  Numbers are the game's own ids:
states 0-68 (painted by paintScreen), items 0-47 (label = string 40+item; which items a state has is hard-coded,
stateItemMasks in initialize), conditions (checkCondition, +128 = negated), actions (doAction),
transitions (doTransition: 0 none, -1 exit, -2 run the selected list item, -3 stay, -4 back,
1-68 state, >= 69 rule set).

THE FLOW (state -> event/item -> state):
  boot      36 -timeout-> (lang unknown) 37 | 41
  language  37: UP/DOWN change, 46 Select -> 41, 47 Exit -> quit
  logos     41 (enter: start asset thread, once: initState) -53-> 3 (load, no label) -52-> 1
  sound?    1: 3 Yes / 4 No -> 8 (menu load) -52-> 26
  main menu 26: 21 Play -> 57, 22 Watch replay (cond 4) -> 47, 23 Options -> 2, 25 Help -> 27, 26 About -> 31,
            29 GameLink (only with JAD GameLinkEnabled; opens nothing), 31 Exit / soft 10 Exit -> 39 (yes: quit, no: 26)
  options   2: 24 Volume (LEFT/RIGHT), 27 Sound on/off (toggleSound tests state 2), 28 Reset game -> 53 (yes: reset, 2),
            8 Back -> 20 (save settings) -52-> 26
  help      27 (topic selector 4 topics, strings 92-95) 6 Select -> 29 (text 86+topic) 0 -> back 27; 8 Back -> back
  about     31 (string 91) 0 -> 56 (credits, string 90) 8 -> 26
  play      57: 32 New career -> 58 (yes: reset + career -> 21 controls page -> 60; no: 57), 34 Continue (career),
            35 Practice, 36 Challenge -> 60;  8 Back -> 26
  movie     60: 37/38/39 -> hub 33 if the movie has an open scene, else 64 (why locked) -> 60;  8 Back -> 57
  hub       33: 33 Scenes -> 63, 40 Rating -> 34 -> 33, 41 Career rank -> 35 -> 33, 22 Watch replay (cond 4) -> 47,
            42 Delete replay (cond 4) -> 52 -52-> 33, 43 Main menu -> 26;  8 Back -> 60
  scenes    63: arrows move the cursor, 6 Select -> (locked: nothing) else 42;  8 Back -> 33
  load      42 (stop music, load scene) -52-> 14 (first marker)
  briefing  14 glide -52-> 13 (marker text) if the tour has a next marker, else -> 11;  13: 12 More -> 14,
            11 Skip (13, 14) -> 11
  take      11 (clapper 3 s, the car stands) -timeout-> 10 (phase 2, music, driving and recording start) -52-> 16;
            10: -51-> 17
  drive     16: 13 Pause -> 5;  -51 (stunt over)-> 17
  pause     5: 19 Resume -> 16, 20 Restart -> 22 (yes: reload 42, no: 5), 24 Volume, 44 Help -> 27,
            45 Quit scene -> 23 (yes: abandonStage, 48 -> 63, no: 5)
  result    17 (scene runs on, "Cut!" text, 3 s) -48-> 32 (result page) 0 -> 49: 17 Retry -> 42, 9 Continue -> 50:
            16 Replay -> 54 (reload) -52-> 19 (replay) -54/any key-> 50;  9 Continue -> 51 "Save this take?":
            yes -> (replay exists: 46 "Overwrite?" yes -> 40) else 40 (save) -52-> AFTER;  no -> AFTER
  AFTER     career movie complete (cond 14): 43 (menu load) -> 65 "Movie complete!" -> 34 rating -> 33 hub;
            else 48 (menu load) -> 63 scenes
  replay    47 (load gamefile) -52-> 61 (load its scene) -52-> 15 (replay) -54/any key-> 8 -> 26
Unused states: 0 4 6 7 9 12 18 24 25 28 30 38 44 45 55 59 62 66 67 68.

Strings this flow shows (label of item n = string 40+n): titles 0 (5, 22, 23), 4 (2, 53), 5 (56), 6 (27), 61 (57, 58),
77+movie (32, 33, 34, 63, 64, 65), 93 (35), 92 (21), 65 (29), 28 (31); loading labels 1 (8 42 43 48 61), 2 (20 40 52),
3 (47 54); questions 27 (1), 29 (39), 30 (22), 31 overwrite (46), 32 reset (53), 33 save take (51), 35/36 movie
locked (64), 37 movie complete (65), 38 new career (58), 39 quit scene (23); pager texts 86-89 help topics 92-95,
86 (21), 90 credits (56), 91 about (31), 8 replay overlay (15); 9/10 cut overlay (17).  Items shown: 0 OK, 3 Yes,
4 No, 6 Select, 8 Back, 9 Continue, 10 Exit, 11 Skip, 12 More, 13 Pause, 16 Replay, 17 Retry, 19 Resume, 20 Restart,
21 Play, 22 Watch replay, 23 Options, 24 Volume, 25 Help, 26 About, 27 Sound on/off, 28 Reset game, 31 Exit,
32 New career, 33 Scenes, 34 Continue, 35 Practice, 36 Challenge, 37-39 movies, 40 Rating, 41 Career rank,
43 Main menu, 44 Help, 45 Quit scene.  Not shown: items 18 30 (29 only with GameLinkEnabled), strings 7 34.
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.normpath(os.path.join(HERE, '..', '..', 'src', 'main', 'resources', 'db'))
LIMIT = 18280                       # Main.ioBuffer, readResource reads /db into it

# ---------------------------------------------------------------- names
# Conditions (checkCondition).
NONE, ALWAYS = 0, 1
HAS_REPLAY = 4          # hasRecording
SCENE_LOCKED = 9        # isSelectedLevelLocked
NO_LANGUAGE = 10        # needsLanguageSelection
GAMELINK = 11           # isGameLinkEnabled: gameLinkEnabled, set by readGameLinkProperty (JAD GameLinkEnabled)
CAN_PAUSE = 12          # canPause
LAST_PAGE = 8           # isLastPage: !TextPager.hasMoreText
MOVIE_DONE = 14         # isGameFinished: gameMode == 1 && allStagesPlayed()
MOVIE_OPEN = 16         # isCurrentOpen: !isStageLocked(boardIndex, stage) for some stage 0-8
TOUR_MORE = 17          # hasNextEntry: entries[briefingMarkerIndex].toY != 0 (briefing not back at the start)
NOT = 0x80
NEVER = NOT | NONE      # case 0 is true, negated: item hidden

# Actions (doAction).
VOLUME = 1              # stepVolume: LEFT/RIGHT step the volume when item 24 is selected
SOUND = 2               # toggleSound: volume 0 <-> 3 (restarts the title music in state 2)
SOUND_ON, SOUND_OFF = 3, 4
START_GAME = 7          # startGame: clock on, loopState 3
DRIVE = 8               # game frame
TAKE_FRAME = 9          # start sequence frame (no control). Unused: its updateAllUnits rolls the car back unrecorded
                        # (no controls), so a replay, which starts from the loaded scene, would drive elsewhere
TAKE_DRIVE = 10         # start sequence + driving frame, starts the recording
CLOCK_PAUSE, CLOCK_RESUME = 11, 12   # suspendPlayer / resumePlayer
UNLOAD = 13             # unloadGame (restart)
RELEASE = 14            # releaseGame (leave the game, loopState 0)
LOAD_SCENE = 15         # loadSceneAssets, per frame: loads movie-B-level-S (prepareGame), posts 52
TOUR_NEXT = 16          # camera to the current marker, briefingMarkerIndex -> next marker
TOUR_GLIDE = 17         # per frame: camera glides to marker briefingMarkerIndex, posts 52 on arrival
TOUR_START = 19         # camera to the start marker
PANEL_OUT = 22          # hideMenu: the in-game panel / clapper leaves (panelPosition -53)
PANEL_IN = 24           # slideMenuIn: the in-game panel (marker text, soft keys) shows (panelPosition 35)
MUSIC_STOP = 20         # stopMusic = releaseTrack
MUSIC_SCENE = 21        # playSceneMusic: track 1 + table(8+movie)[scene][0]
TAKE_PHASE1 = 26        # clapper in (unused, see TAKE_FRAME)
TAKE_PHASE2 = 27        # 3 s countdown + scene music
SAVE_REPLAY = 28        # save(), per frame, posts 52
LOAD_REPLAY = 29        # options(), per frame, posts 52
DELETE_REPLAY = 30      # reset(), per frame, posts 52
START_ASSETS = 31       # startThread(2): fonts, sprites, strings -> event 53
APPLY_LANGUAGE = 32     # applyLanguage
COUNT_LANGUAGES = 33    # initLanguages
NEXT_LANGUAGE, PREV_LANGUAGE = 34, 35
SAVE_SETTINGS = 37      # saveGameData, per frame: saves stuntman2gamedata, posts 52
BOOT_LOAD = 38          # loadBootData: loads mask 1 + stuntman2gamedata
INIT = 39               # initState
CAREER = 41             # startCampaignMode
PRACTICE = 42           # setPracticeMode
CHALLENGE = 43          # startChallengeMode
UNLOCK = 44             # advanceUnlocks (acts in career only)
MOVIE = (45, 46, 47)    # selectFirstBoard/Second/Third
RESET_ALL = 48          # resetAllStores: defaults for both stores, saved
PLAYBACK = 49           # startPlayback
RESTORE_RESULT = 50     # restoreRoundResult
FINISH_ROUND = 51       # finishRound
MENU_LOAD = 52          # loadMenuAssets, per frame: saves gamedata, palette, background, previews, posts 52
PICK_SCENE = 53         # selectLevel: startStage = currentStage = selectedLevel; a new challenge best
ABANDON = 54            # abandonStage: career, a quit take leaves the scene unplayed
CUR_LEFT, CUR_RIGHT, CUR_UP, CUR_DOWN = 56, 57, 58, 59   # grid cursor (selectPreviousLevel/Next/Above/Below)
PREVIEWS = 60           # initLevelPreviews
PREVIEW_TICK = 62       # updateSelectedPreview
REPLAY_FRAME = 63       # runGameLoop, which calls replayInput and posts 54 at the end

# Events (table 4 params besides items 0-47) and game-action keys (-gameAction, onKeyPressed)
TIMEOUT, ANY_KEY, STUNT_OVER, DONE, ASSETS_DONE, REPLAY_OVER = 48, 49, 51, 52, 53, 54
UP, LEFT, RIGHT, DOWN = -1, -2, -5, -6

# Transitions
STAY, SELECTED, EXIT, BACK = -3, -2, -1, -4

# Music tracks (table 0 col 1): 0 title, 255 = leave the music alone
TITLE, KEEP = 0, 255

# ---------------------------------------------------------------- table 1: item types
# 0 left soft key, 1 right soft key, 2 list entry, 3 right fallback, 4 other, 5 left soft key fallback + FIRE
# (keySlotItems, addItem).  Label = string 40 + item.
ITEM_TYPES = {
    0: 5,    # OK        (pager pages: item 0 is also the "next page" key, TextPager.getSelected)
    3: 5,    # Yes
    4: 1,    # No
    6: 5,    # Select
    8: 1,    # Back
    9: 1,    # Continue
    10: 1,   # Exit
    11: 1,   # Skip
    12: 5,   # More
    13: 1,   # Pause
    16: 5,   # Replay
    17: 5,   # Retry
    18: 5,   # Next (state 44, unused)
    46: 5,   # language Select (state 37 draws its own labels)
    47: 1,   # language Exit
}
for _i in (19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45):
    ITEM_TYPES[_i] = 2               # list entries
OTHER = 4                            # items in no state: 1 2 5 7 14 15 30

# ---------------------------------------------------------------- table 0: states
# once: first painted frame; enter/leave: on gotoScreen; frame: every frame.  anim: repaint every frame.
# pager: (slot, text) -> kind 1; slot 0 = paging (text screens), slot 2 = typewriter (in-game overlay);
# text 0 = describe() of the state, else string 85+text.  selector: kind 2 (state 27 only).
S = {}


def state(n, name, once=0, enter=0, leave=0, frame=0, anim=0, track=KEEP, timeout=0, pager=None, selector=False):
    assert n not in S and 0 <= n < 69
    S[n] = dict(name=name, once=once, enter=enter, leave=leave, frame=frame, anim=anim, track=track,
                timeout=timeout, pager=pager, selector=selector)


state(36, 'boot', enter=COUNT_LANGUAGES, timeout=1)
state(37, 'language list')
state(41, 'logos; loader thread', enter=START_ASSETS, once=INIT, anim=1)
state(3, 'first load (strings not there yet: no label)', frame=BOOT_LOAD, anim=1)
state(1, 'sound? yes/no')
state(8, 'load -> main menu', frame=MENU_LOAD, anim=1)
state(26, 'main menu', track=TITLE)
state(39, 'exit? yes/no', track=TITLE)
state(2, 'options', track=TITLE)
state(20, 'saving settings', frame=SAVE_SETTINGS, anim=1)
state(52, 'deleting the replay (movie hub item 42)', frame=DELETE_REPLAY, anim=1)
state(53, 'reset progress? yes/no', track=TITLE)
state(27, 'help topics (value selector, strings 92-95)', selector=True)       # KEEP: also from the pause menu
state(29, 'help text 86+topic', pager=(0, 0))
state(31, 'about (string 91)', track=TITLE, pager=(0, 0))
state(56, 'credits (string 85+5 = 90)', track=TITLE, pager=(0, 5))
state(57, 'play: mode', track=TITLE)
state(58, 'new career? yes/no', track=TITLE)
state(21, 'controls page before a new career (string 85+1 = 86)', track=TITLE, pager=(0, 1))
state(60, 'movie', track=TITLE)
state(64, 'movie locked (career: 35, else 36)', track=TITLE)
state(33, 'movie hub', track=TITLE)
state(34, 'movie rating', track=TITLE, pager=(0, 0))
state(35, 'career rank', track=TITLE, pager=(0, 0))
state(63, 'scene grid', enter=PREVIEWS, frame=PREVIEW_TICK, anim=1, track=TITLE)
state(42, 'load scene', enter=MUSIC_STOP, frame=LOAD_SCENE, anim=1)
state(14, 'briefing: camera glides to the next marker', once=MUSIC_SCENE, enter=PANEL_IN, frame=TOUR_GLIDE, anim=1)
state(13, 'briefing: marker text (describe: marker briefingMarkerIndex)', anim=1, pager=(2, 0))
state(11, 'take: clapper, the car stands (a replay starts from the loaded scene)', enter=PANEL_IN, leave=PANEL_OUT,
      anim=1, timeout=3000)
state(10, 'take: action, driving starts', enter=TAKE_PHASE2, frame=TAKE_DRIVE, anim=1)
state(16, 'driving', frame=DRIVE, anim=1)
state(5, 'pause menu')
state(22, 'restart? yes/no')
state(23, 'quit scene? yes/no')
state(17, 'cut! (scene runs on)', leave=FINISH_ROUND, frame=DRIVE, anim=1, timeout=3000, pager=(2, 0))
state(32, 'result page', enter=UNLOCK, pager=(0, 0))
state(49, 'retry / continue')
state(50, 'replay / continue')
state(54, 'reload scene for the replay', frame=LOAD_SCENE, anim=1)
state(19, 'replay of this take', enter=PLAYBACK, once=MUSIC_SCENE, frame=REPLAY_FRAME, anim=1)
state(51, 'save this take as replay? yes/no')
state(46, 'overwrite the saved replay? yes/no')
state(40, 'saving the replay', frame=SAVE_REPLAY, anim=1)
state(48, 'load -> scene grid', frame=MENU_LOAD, anim=1)
state(43, 'load -> movie complete', frame=MENU_LOAD, anim=1)
state(65, 'movie complete!', track=TITLE)
state(47, 'loading the saved replay', frame=LOAD_REPLAY, anim=1)
state(61, 'loading the saved replay\'s scene', frame=LOAD_SCENE, anim=1)
state(15, 'replay of the saved take (overlay string 8)', enter=PLAYBACK, once=MUSIC_SCENE, leave=RELEASE,
      frame=REPLAY_FRAME, anim=1, pager=(2, 0))

# ---------------------------------------------------------------- tables 2/3: rule sets
# A rule: (cond, action, target).  The first rule whose condition holds runs; the last rule must be unconditional.
# Targets are states or other rule sets (doTransition(entry >>> 16): no negative transitions here; 0 = nothing).
RULES = {
    'BOOT':       [(NO_LANGUAGE, 0, 37),             # no device language (readDeviceLanguage: always) -> language list
                   (ALWAYS, 0, 41)],
    'CAREER':     [(ALWAYS, CAREER, 60)],            # career: mode 1 + unlock step -> movie
    'NEW_CAREER': [(ALWAYS, RESET_ALL, 'CAREER_NEW')],
    'CAREER_NEW': [(ALWAYS, CAREER, 21)],            # new career: show the controls page first
    'MOVIE':      [(MOVIE_OPEN, 0, 33),              # movie has an open scene -> hub
                   (ALWAYS, 0, 64)],                 # else: why it is locked
    'SCENE':      [(SCENE_LOCKED, 0, 0),             # locked scene: nothing happens
                   (ALWAYS, PICK_SCENE, 42)],        # else startStage = selected scene, load it
    'ARRIVED':    [(TOUR_MORE, 0, 13),               # camera at a marker: describe it
                   (ALWAYS, TOUR_START, 'START')],   # back at the start marker: the take
    'START':      [(ALWAYS, START_GAME, 11)],        # game clock on -> clapper
    'SAVE':       [(HAS_REPLAY, 0, 46),              # a replay exists: ask before overwriting
                   (ALWAYS, 0, 40)],
    'AFTER':      [(MOVIE_DONE, RELEASE, 43),        # career, all 9 scenes played -> movie complete, rating
                   (ALWAYS, RELEASE, 48)],           # else back to the scene grid
    'QUIT':       [(ALWAYS, RELEASE, 48)],           # quit scene: leave the game -> scene grid
}

# ---------------------------------------------------------------- table 4: bindings
# (state, event or item, cond, action, target, comment)
B = [
    (36, TIMEOUT, NONE, 0, 'BOOT', 'boot: after 1 ms'),
    (37, 46, NONE, APPLY_LANGUAGE, 41, 'Select: language = list entry'),
    (37, 47, NONE, 0, EXIT, 'Exit'),
    (37, UP, NONE, PREV_LANGUAGE, STAY, 'UP'),
    (37, DOWN, NONE, NEXT_LANGUAGE, STAY, 'DOWN'),
    (41, ASSETS_DONE, NONE, 0, 3, 'asset thread done'),
    (3, DONE, NONE, 0, 1, 'strings, images, audio, gamedata loaded'),
    (1, 3, NONE, SOUND_ON, 8, 'Yes: sound on'),
    (1, 4, NONE, SOUND_OFF, 8, 'No: volume 0'),
    (8, DONE, NONE, 0, 26, 'menu loaded'),
    # main menu
    (26, 6, NONE, 0, SELECTED, 'Select (left soft, FIRE)'),
    (26, 10, NONE, 0, 39, 'Exit (right soft)'),
    (26, 21, NONE, 0, 57, 'Play'),
    (26, 22, HAS_REPLAY, 0, 47, 'Watch replay, only with a saved replay'),
    (26, 23, NONE, 0, 2, 'Options'),
    (26, 25, NONE, 0, 27, 'Help'),
    (26, 26, NONE, 0, 31, 'About'),
    (26, 29, GAMELINK, 0, 0, 'GameLink (JAD GameLinkEnabled, label GameLinkName-<lang>): nothing opens it'),
    (26, 31, NONE, 0, 39, 'Exit'),
    (39, 3, NONE, 0, EXIT, 'quit: yes'),
    (39, 4, NONE, 0, 26, 'quit: no'),
    # options
    (2, 6, NONE, 0, SELECTED, 'Select'),
    (2, 8, NONE, 0, 20, 'Back: save settings first'),
    (2, 24, NONE, 0, STAY, 'Volume: changed with LEFT/RIGHT'),
    (2, LEFT, NONE, VOLUME, STAY, 'volume down (item 24 selected)'),
    (2, RIGHT, NONE, VOLUME, STAY, 'volume up (item 24 selected)'),
    (2, 27, NONE, SOUND, STAY, 'Sound on/off (shown by the volume bar: 0 = off)'),
    (2, 28, NONE, 0, 53, 'Reset game'),
    (20, DONE, NONE, 0, 26, 'settings saved'),
    (52, DONE, NONE, 0, 33, 'replay deleted'),
    (53, 3, NONE, RESET_ALL, 2, 'reset: yes'),
    (53, 4, NONE, 0, 2, 'reset: no'),
    # help, about
    (27, 6, NONE, 0, 29, 'Select: show the topic (UP/DOWN pick it)'),
    (27, 8, NONE, 0, BACK, 'Back: main menu or pause menu'),
    (29, 0, LAST_PAGE, 0, BACK, 'OK on the last page (the pager turns the others): topics'),
    (31, 0, NONE, 0, 56, 'OK: credits'),
    (56, 8, NONE, 0, 26, 'Back'),
    # play
    (57, 6, NONE, 0, SELECTED, 'Select'),
    (57, 8, NONE, 0, 26, 'Back'),
    (57, 32, NONE, 0, 58, 'New career: confirm'),
    (57, 34, NONE, 0, 'CAREER', 'Continue career'),
    (57, 35, NONE, PRACTICE, 60, 'Practice'),
    (57, 36, NONE, CHALLENGE, 60, 'Challenge'),
    (58, 3, NONE, 0, 'NEW_CAREER', 'new career: yes'),
    (58, 4, NONE, 0, 57, 'new career: no'),
    (21, 0, NONE, 0, 60, 'OK on the last page: movie'),
    (60, 6, NONE, 0, SELECTED, 'Select'),
    (60, 8, NONE, 0, 57, 'Back'),
    (60, 37, NONE, MOVIE[0], 'MOVIE', 'movie 1'),
    (60, 38, NONE, MOVIE[1], 'MOVIE', 'movie 2'),
    (60, 39, NONE, MOVIE[2], 'MOVIE', 'movie 3'),
    (64, 0, NONE, 0, 60, 'OK'),
    (33, 6, NONE, 0, SELECTED, 'Select'),
    (33, 8, NONE, 0, 60, 'Back'),
    (33, 22, HAS_REPLAY, 0, 47, 'Watch replay'),
    (33, 33, NONE, 0, 63, 'Scenes'),
    (33, 40, NONE, 0, 34, 'Rating'),
    (33, 41, NONE, 0, 35, 'Career rank'),
    (33, 42, HAS_REPLAY, 0, 52, 'Delete replay'),
    (33, 43, NONE, 0, 26, 'Main menu'),
    (34, 0, NONE, 0, 33, 'OK: hub'),
    (35, 0, NONE, 0, 33, 'OK: hub'),
    (63, 6, NONE, 0, 'SCENE', 'Select (left soft, FIRE)'),
    (63, 8, NONE, 0, 33, 'Back'),
    (63, LEFT, NONE, CUR_LEFT, STAY, 'cursor'),
    (63, RIGHT, NONE, CUR_RIGHT, STAY, 'cursor'),
    (63, UP, NONE, CUR_UP, STAY, 'cursor'),
    (63, DOWN, NONE, CUR_DOWN, STAY, 'cursor'),
    # scene
    (42, DONE, NONE, TOUR_NEXT, 14, 'scene loaded: first marker'),
    (14, DONE, NONE, 0, 'ARRIVED', 'camera arrived'),
    (14, 11, NONE, TOUR_START, 'START', 'Skip'),
    (13, 12, NONE, TOUR_NEXT, 14, 'More: next marker'),
    (13, 11, NONE, TOUR_START, 'START', 'Skip'),
    (11, TIMEOUT, NONE, 0, 10, 'clapper done after 3 s'),
    (10, DONE, NONE, 0, 16, 'countdown done'),
    (10, STUNT_OVER, NONE, 0, 17, 'stunt over during the countdown'),
    (16, 13, CAN_PAUSE, CLOCK_PAUSE, 5, 'Pause (right soft)'),
    (16, STUNT_OVER, NONE, 0, 17, 'stunt over (completeTake / failTake)'),
    (5, 6, NONE, 0, SELECTED, 'Select'),
    (5, 19, NONE, CLOCK_RESUME, 16, 'Resume'),
    (5, 20, NONE, 0, 22, 'Restart'),
    (5, 24, NONE, 0, STAY, 'Volume: LEFT/RIGHT'),
    (5, LEFT, NONE, VOLUME, STAY, 'volume down'),
    (5, RIGHT, NONE, VOLUME, STAY, 'volume up'),
    (5, 44, NONE, 0, 27, 'Help'),
    (5, 45, NONE, 0, 23, 'Quit scene'),
    (22, 3, NONE, UNLOAD, 42, 'restart: yes, reload the scene'),
    (22, 4, NONE, 0, 5, 'restart: no'),
    (23, 3, NONE, ABANDON, 'QUIT', 'quit: yes, career scene unplayed, scene grid'),
    (23, 4, NONE, 0, 5, 'quit: no'),
    # result
    (17, TIMEOUT, NONE, 0, 32, 'after 3 s: result page (leave: finishRound)'),
    (17, STUNT_OVER, NONE, 0, STAY, 'cannot come twice (takeEnded); ignored'),
    (32, 0, NONE, 0, 49, 'OK on the last page'),
    (49, 17, NONE, 0, 42, 'Retry: new take'),
    (49, 9, NONE, 0, 50, 'Continue'),
    (50, 16, NONE, 0, 54, 'Replay this take'),
    (50, 9, NONE, 0, 51, 'Continue'),
    (54, DONE, NONE, START_GAME, 19, 'scene reloaded: replay'),
    (19, REPLAY_OVER, NONE, RESTORE_RESULT, 50, 'replay over: result back'),
    (19, ANY_KEY, NONE, RESTORE_RESULT, 50, 'key: stop the replay'),
    (51, 3, NONE, 0, 'SAVE', 'save: yes'),
    (51, 4, NONE, 0, 'AFTER', 'save: no'),
    (46, 3, NONE, 0, 40, 'overwrite: yes'),
    (46, 4, NONE, 0, 'AFTER', 'overwrite: no'),
    (40, DONE, NONE, 0, 'AFTER', 'replay saved'),
    (48, DONE, NONE, 0, 63, 'menu loaded: scene grid'),
    (43, DONE, NONE, 0, 65, 'menu loaded: movie complete'),
    (65, 0, NONE, 0, 34, 'OK: rating'),
    # saved replay
    (47, DONE, NONE, 0, 61, 'gamefile read: movie, scene, mode, keys'),
    (61, DONE, NONE, START_GAME, 15, 'scene loaded: replay'),
    (15, REPLAY_OVER, NONE, 0, 8, 'replay over: main menu'),
    (15, ANY_KEY, NONE, 0, 8, 'key: stop the replay'),
]

# ---------------------------------------------------------------- tables 8-10: per movie, per scene
# (c0 level set: music track 1+c0 (<= 4), loader mask 256<<c0;  c1 target score (medal, > 100: cheat 222x gives 100);
#  c2 player vehicle type (2 = alternative geometry);  c3 second car type (chase/race car))
# Adjust here when the level files report their values.
SCENES = {    # per movie, row = scene: level set (music 1 + it), target score, player vehicle (2 = truck), other car
    0: [(0, 500, 0, 0), (0, 1550, 0, 0), (0, 550, 0, 0), (0, 700, 0, 0), (0, 900, 0, 0),
        (0, 1100, 0, 0), (0, 600, 0, 0), (0, 2250, 0, 0), (0, 1150, 0, 1)],
    1: [(1, 800, 0, 1), (1, 2250, 0, 0), (1, 2300, 0, 0), (1, 800, 0, 0), (1, 900, 0, 0),
        (1, 1600, 0, 0), (1, 1300, 2, 0), (1, 900, 0, 1), (1, 800, 0, 1)],
    2: [(2, 1650, 0, 0), (2, 4150, 0, 0), (2, 1550, 0, 0), (2, 1000, 0, 0), (2, 1100, 0, 0),
        (2, 900, 2, 2), (2, 1600, 0, 0), (2, 500, 0, 0), (2, 3750, 0, 0)],
}

# ---------------------------------------------------------------- tables 11-13: backdrop palettes
# 15 colours per movie, 3 shades (scenes 1-3 / 4-6 / 7-9), setPalette.  Order: sky top, sky middle,
# horizon, cloud shade, cloud, then ten backdrop layers far to near.
BASE = {
    0: [0x4A8FD8, 0x7DB4E8, 0xC8E0F0, 0xA8B8C8, 0xF4F8FC, 0x8C9CB0, 0x7A8A9C, 0x98A070, 0x86905E,
        0x70784A, 0x5E663C, 0x957550, 0x7E6040, 0x604830, 0x403020],
    1: [0x6A90C0, 0xE8B070, 0xF8D8A0, 0xB09080, 0xF8E8D0, 0xC89870, 0xB08860, 0xA8A060, 0x908848,
        0x787038, 0x666531, 0x8A7040, 0x705830, 0x584420, 0x382810],
    2: [0x101838, 0x283868, 0x5870A0, 0x303850, 0x606C88, 0x404C68, 0x343E58, 0x3A4A60, 0x303E52,
        0x263244, 0x1E2838, 0x96C7DB, 0x7090A0, 0x405868, 0x202C38],
}
SHADES = ((0xFFFFFF, 0), (0xFF8040, 40), (0x000020, 90))   # (tint, amount/256) per shade


def shade(rgb, tint, amount):
    return sum(((rgb >> s & 255) * (256 - amount) + (tint >> s & 255) * amount) >> 8 << s for s in (0, 8, 16))


# ---------------------------------------------------------------- table 14: achievement points (17 bonuses,
# names strings 96-112, checkAchievement)
POINTS = [50, 100, 100, 50, 100, 100, 100, 200, 150, 150, 150, 50, 100, 100, 100, 50, 100]


# ---------------------------------------------------------------- packing
def target_value(t, names):
    return 69 + names.index(t) if isinstance(t, str) else t


def command(cond, action, target, names):
    t = target_value(target, names)
    assert 0 <= cond < 256 and 0 <= action < 256 and -32768 <= t < 32768
    return cond | action << 8 | (t & 0xFFFF) << 16


def tables():
    names = list(RULES)
    t0 = []
    for n in range(69):
        s = S.get(n, dict(once=0, enter=0, leave=0, frame=0, anim=0, track=KEEP, timeout=0, pager=None,
                          selector=False))
        c0 = s['once'] << 24 | s['enter'] << 16 | s['leave'] << 8 | s['frame']
        c1 = s['timeout'] << 16 | s['track'] << 8 | s['anim']
        c2 = 2 if s['selector'] else 0
        if s['pager']:
            c2 = 1 | s['pager'][0] << 8 | s['pager'][1] << 16
        t0.append((c0, c1, c2))
    t1 = [(ITEM_TYPES.get(i, OTHER),) for i in range(48)]
    t2, t3 = [], []
    for name in names:
        t2.append((len(t3),))
        rules = RULES[name]
        assert rules[-1][0] == ALWAYS, name
        for cond, action, target in rules:
            assert target_value(target, names) >= 0, name
            t3.append((command(cond, action, target, names),))
    keys = set()
    t4 = []
    for st, param, cond, action, target, _ in B:
        key = (st | param << 16) & 0xFFFFFFFF
        assert key not in keys, (st, param)
        keys.add(key)
        t4.append((key, command(cond, action, target, names)))
    t5 = [(-1,)] * 181
    t6 = [(-1,)] * 58
    t7 = [(-1,)] * 6
    t8_10 = [SCENES[m] for m in range(3)]
    t11_13 = [[tuple(shade(BASE[m][c], *SHADES[s]) for s in range(3)) for c in range(15)] for m in range(3)]
    t14 = [(p,) for p in POINTS]
    return [((4, 4, 4), t0), ((1,), t1), ((1,), t2), ((4,), t3), ((4, 4), t4), ((1,), t5), ((1,), t6), ((1,), t7),
            ((1, 4, 1, 1), t8_10[0]), ((1, 4, 1, 1), t8_10[1]), ((1, 4, 1, 1), t8_10[2]),
            ((4, 4, 4), t11_13[0]), ((4, 4, 4), t11_13[1]), ((4, 4, 4), t11_13[2]), ((2,), t14)]


def pack_value(v, width):
    lo, hi = -(1 << (8 * width - 1)), 1 << (8 * width)
    assert lo <= v < hi, (v, width)
    return (v & ((1 << 8 * width) - 1)).to_bytes(width, 'big')


def build():
    out = bytearray(b'DB\x00')
    tabs = tables()
    out.append(len(tabs))
    for widths, rows in tabs:
        out.append(len(widths))
        out += bytes(widths)
        out += struct.pack('>H', len(rows))
        for row in rows:
            assert len(row) == len(widths)
            for v, w in zip(row, widths):
                out += pack_value(v, w)
    return bytes(out)


def main():
    data = build()
    if len(data) > LIMIT:
        sys.exit('db: %d bytes > %d' % (len(data), LIMIT))
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    with open(OUT, 'wb') as f:
        f.write(data)
    print('db: %d bytes -> %s' % (len(data), OUT))


if __name__ == '__main__':
    main()

/* Part of the server stand-in (see StandInServer): every area's calls, registered on a new server. */
package com.brasavel.server;

class Areas {
    static void register(StandInServer s) {
        AccountCalls.register(s);
        HolderCalls.register(s);
        ChatCalls.register(s);
        PositionCalls.register(s);
        AddWatchCalls.register(s);
        HomeCalls.register(s);
        WatchCalls.register(s);
        SettingCalls.register(s);
        FamilyCalls.register(s);
        VideoCalls.register(s);
        PictureCalls.register(s);
        MessageCalls.register(s);
        FeatureCalls.register(s);
    }
}

/* Stand-in for Agora's AgoraAPIOnlySignal (the RTC SDK is native only, signalling is not served), written from the callers. */
package io.agora;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Signalling between the accounts logged in within this process, through a static in-memory hub.
 * getInstance gives the app its one client; another account (the watch, played by a test) is a
 * second client made with the public constructor. Callbacks are posted to the main looper, never
 * run inside the call that caused them: SignalManager.onInviteReceived starts an activity directly.
 */
public class AgoraAPIOnlySignal {
    /** ecodes; the callers only log them. */
    private static final int ECODE_INVALID_ARGUMENT = 1;
    private static final int ECODE_NOT_LOGGED_IN = 2;
    private static final int ECODE_PEER_OFFLINE = 3;

    private static final Object LOCK = new Object();
    /** account → logged-in client */
    private static final Map<String, AgoraAPIOnlySignal> ONLINE = new HashMap<String, AgoraAPIOnlySignal>();
    /** channel → joined clients, in join order */
    private static final Map<String, List<AgoraAPIOnlySignal>> CHANNELS = new HashMap<String, List<AgoraAPIOnlySignal>>();
    private static int lastUid;
    private static int lastFd;
    private static AgoraAPIOnlySignal instance;

    private volatile IAgoraAPI.ICallBack callback;
    /** null while logged out; both fields change under LOCK */
    private String account;
    private int uid;

    public AgoraAPIOnlySignal(Context context, String appId) {
    }

    public static synchronized AgoraAPIOnlySignal getInstance(Context context, String appId) {
        if (instance == null) {
            instance = new AgoraAPIOnlySignal(context, appId);
        }
        return instance;
    }

    public void callbackSet(IAgoraAPI.ICallBack callback) {
        this.callback = callback;
    }

    /**
     * uid 0 lets the hub assign one. Logging in again replaces the previous login of this client.
     */
    public void login(String appId, String account, String token, int uid, String deviceId) {
        if (account == null || account.length() == 0) {
            post(this, new Event() {
                @Override
                public void to(IAgoraAPI.ICallBack cb) {
                    cb.onLoginFailed(ECODE_INVALID_ARGUMENT);
                }
            });
            return;
        }
        final int myUid;
        final int fd;
        synchronized (LOCK) {
            dropLocked();
            this.account = account;
            this.uid = uid != 0 ? uid : ++lastUid;
            ONLINE.put(account, this);
            myUid = this.uid;
            fd = ++lastFd;
        }
        post(this, new Event() {
            @Override
            public void to(IAgoraAPI.ICallBack cb) {
                cb.onLoginSuccess(myUid, fd);
            }
        });
    }

    public void logout() {
        synchronized (LOCK) {
            if (account == null) {
                return;
            }
            dropLocked();
        }
        post(this, new Event() {
            @Override
            public void to(IAgoraAPI.ICallBack cb) {
                cb.onLogout(0);
            }
        });
    }

    /**
     * 1 = online, 0 = offline.
     */
    public int isOnline() {
        synchronized (LOCK) {
            return account != null ? 1 : 0;
        }
    }

    public void channelJoin(final String channelID) {
        final int ecode;
        synchronized (LOCK) {
            if (account == null) {
                ecode = ECODE_NOT_LOGGED_IN;
            } else if (channelID == null || channelID.length() == 0) {
                ecode = ECODE_INVALID_ARGUMENT;
            } else {
                ecode = 0;
                List<AgoraAPIOnlySignal> members = CHANNELS.get(channelID);
                if (members == null) {
                    members = new ArrayList<AgoraAPIOnlySignal>();
                    CHANNELS.put(channelID, members);
                }
                if (!members.contains(this)) {
                    final String me = account;
                    final int myUid = uid;
                    for (AgoraAPIOnlySignal member : members) {
                        post(member, new Event() {
                            @Override
                            public void to(IAgoraAPI.ICallBack cb) {
                                cb.onChannelUserJoined(me, myUid);
                            }
                        });
                    }
                    members.add(this);
                }
                final String[] accounts = new String[members.size()];
                final int[] uids = new int[members.size()];
                for (int i = 0; i < accounts.length; i++) {
                    accounts[i] = members.get(i).account;
                    uids[i] = members.get(i).uid;
                }
                post(this, new Event() {
                    @Override
                    public void to(IAgoraAPI.ICallBack cb) {
                        cb.onChannelJoined(channelID);
                        cb.onChannelUserList(accounts, uids);
                    }
                });
            }
        }
        if (ecode != 0) {
            post(this, new Event() {
                @Override
                public void to(IAgoraAPI.ICallBack cb) {
                    cb.onChannelJoinFailed(channelID, ecode);
                }
            });
        }
    }

    /**
     * Leaving a channel this client is not in does nothing.
     */
    public void channelLeave(final String channelID) {
        synchronized (LOCK) {
            if (!leaveLocked(channelID)) {
                return;
            }
        }
        post(this, new Event() {
            @Override
            public void to(IAgoraAPI.ICallBack cb) {
                cb.onChannelLeaved(channelID, 0);
            }
        });
    }

    public void channelQueryUserNum(final String channelID) {
        final int num;
        synchronized (LOCK) {
            List<AgoraAPIOnlySignal> members = CHANNELS.get(channelID);
            num = members == null ? 0 : members.size();
        }
        post(this, new Event() {
            @Override
            public void to(IAgoraAPI.ICallBack cb) {
                cb.onChannelQueryUserNumResult(channelID, 0, num);
            }
        });
    }

    /**
     * The invited account gets onInviteReceived and this client onInviteReceivedByPeer; when that
     * account is not logged in (or this client is not), this client gets onInviteFailed.
     */
    public void channelInviteUser(final String channelID, final String account, final int uid) {
        final AgoraAPIOnlySignal peer;
        final String me;
        final int myUid;
        final int peerUid;
        synchronized (LOCK) {
            me = this.account;
            myUid = this.uid;
            peer = me == null ? null : ONLINE.get(account);
            peerUid = peer == null ? uid : peer.uid;
        }
        if (peer == null) {
            final int ecode = me == null ? ECODE_NOT_LOGGED_IN : ECODE_PEER_OFFLINE;
            post(this, new Event() {
                @Override
                public void to(IAgoraAPI.ICallBack cb) {
                    cb.onInviteFailed(channelID, account, uid, ecode, "");
                }
            });
            return;
        }
        post(peer, new Event() {
            @Override
            public void to(IAgoraAPI.ICallBack cb) {
                cb.onInviteReceived(channelID, me, myUid, "");
            }
        });
        post(this, new Event() {
            @Override
            public void to(IAgoraAPI.ICallBack cb) {
                cb.onInviteReceivedByPeer(channelID, account, peerUid);
            }
        });
    }

    public void channelInviteAccept(final String channelID, String account, int uid) {
        toPeer(account, new PeerEvent() {
            @Override
            public void to(IAgoraAPI.ICallBack cb, String me, int myUid) {
                cb.onInviteAcceptedByPeer(channelID, me, myUid, "");
            }
        });
    }

    public void channelInviteRefuse(final String channelID, String account, int uid, final String extra) {
        toPeer(account, new PeerEvent() {
            @Override
            public void to(IAgoraAPI.ICallBack cb, String me, int myUid) {
                cb.onInviteRefusedByPeer(channelID, me, myUid, extra);
            }
        });
    }

    /**
     * The other account (if logged in) gets onInviteEndByPeer; this client always gets
     * onInviteEndByMyself.
     */
    public void channelInviteEnd(final String channelID, final String account, final int uid) {
        toPeer(account, new PeerEvent() {
            @Override
            public void to(IAgoraAPI.ICallBack cb, String me, int myUid) {
                cb.onInviteEndByPeer(channelID, me, myUid, "");
            }
        });
        post(this, new Event() {
            @Override
            public void to(IAgoraAPI.ICallBack cb) {
                cb.onInviteEndByMyself(channelID, account, uid);
            }
        });
    }

    /**
     * No attribute is ever set through this client, so the result is an empty JSON object.
     */
    public void getUserAttrAll(final String account) {
        post(this, new Event() {
            @Override
            public void to(IAgoraAPI.ICallBack cb) {
                cb.onUserAttrAllResult(account, "{}");
            }
        });
    }

    /**
     * Leaves every channel and goes offline.
     */
    private void dropLocked() {
        if (account == null) {
            return;
        }
        for (String channelID : new ArrayList<String>(CHANNELS.keySet())) {
            leaveLocked(channelID);
        }
        if (ONLINE.get(account) == this) {
            ONLINE.remove(account);
        }
        account = null;
    }

    /**
     * @return false when this client was not in the channel
     */
    private boolean leaveLocked(String channelID) {
        List<AgoraAPIOnlySignal> members = CHANNELS.get(channelID);
        if (members == null || !members.remove(this)) {
            return false;
        }
        if (members.isEmpty()) {
            CHANNELS.remove(channelID);
        }
        final String me = account;
        final int myUid = uid;
        for (AgoraAPIOnlySignal member : members) {
            post(member, new Event() {
                @Override
                public void to(IAgoraAPI.ICallBack cb) {
                    cb.onChannelUserLeaved(me, myUid);
                }
            });
        }
        return true;
    }

    /**
     * Posts event to the client logged in as account, with this client's account and uid; nothing
     * when either is offline.
     */
    private void toPeer(String account, final PeerEvent event) {
        final String me;
        final int myUid;
        final AgoraAPIOnlySignal peer;
        synchronized (LOCK) {
            me = this.account;
            myUid = this.uid;
            peer = me == null ? null : ONLINE.get(account);
        }
        if (peer != null) {
            post(peer, new Event() {
                @Override
                public void to(IAgoraAPI.ICallBack cb) {
                    event.to(cb, me, myUid);
                }
            });
        }
    }

    private interface Event {
        void to(IAgoraAPI.ICallBack cb);
    }

    private interface PeerEvent {
        void to(IAgoraAPI.ICallBack cb, String me, int myUid);
    }

    /**
     * Runs event on the main looper with the callback the client holds at that time.
     */
    private static void post(final AgoraAPIOnlySignal client, final Event event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                IAgoraAPI.ICallBack cb = client.callback;
                if (cb != null) {
                    event.to(cb);
                }
            }
        });
    }
}

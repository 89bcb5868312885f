/*
 * A single Robolectric scenario that runs RTCP2P as ann in a RoomKit room. Calls fail before
 * login, and login fails until ann is authorized. After that the test checks the user list,
 * message routing errors and adding and removing event listeners, then logs out. bob, logged into
 * chat with his own token, sends call events to ann (101 invite, 103 deny, 104 end) and watches
 * the user count.
 */
package com.norravo.live.apicloud.rtcp2p;

import static org.junit.Assert.assertEquals;

import com.norravo.live.apicloud.rtcp2p.RoomKit.Call;
import com.norravo.live.apicloud.rtcp2p.RoomKit.Party;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RTCP2PTest {
    private RoomKit kit;

    @Test
    public void loginUserListEventsLogout() throws Exception {
        kit = new RoomKit();
        final Party bob = kit.party(kit.auth("bob").getString("accessToken"));
        final RTCP2P p2p = kit.module(RTCP2P.class);
        kit.call(p2p, "init", new JSONObject().put("session", RoomKit.session("ann")));
        // Before login, queryUserList returns -103, and login returns 401 because only bob has
        // been authorized so far.
        assertEquals(-103, kit.call(p2p, "queryUserList", "{}").next().getJSONObject("error").getInt("code"));
        assertEquals(401, kit.call(p2p, "login", "{}").next().getJSONObject("error").getInt("code"));
        kit.auth("ann");
        // Once ann is authorized, login succeeds with null data.
        assertEquals("{\"success\":null}", kit.call(p2p, "login", "{}").next().toString());
        final Call[] q = new Call[1];
        // Issues a fresh query each round until a query's first result is a success. The last Call
        // is kept in q[0], so an answer that comes late still counts.
        RoomKit.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (q[0] != null && !q[0].results.isEmpty() && q[0].results.get(0).has("success")) return true;
                q[0] = kit.call(p2p, "queryUserList", "{index:1,total:1}");
                Thread.sleep(100);
                return false;
            }
        });
        // index 1 with total 1 asks for one entry, and the reply must still report 2 users and
        // list ann.
        assertEquals("{\"total\":2,\"users\":[{\"account\":\"ann\",\"nickname\":\"ANN\"}]}",
                q[0].next().getString("success"));
        // A party with a bad token is refused with 401, and a message to an unknown account is
        // refused with 404.
        assertEquals(401, kit.party("bad-token").send("ann", 101));
        assertEquals(404, bob.send("nobody", 101));

        Call invite = kit.call(p2p, "addEventListener", "{name:inviteCall}");
        Call deny = kit.call(p2p, "addEventListener", "{name:denyCall}");
        Call end = kit.call(p2p, "addEventListener", "{name:endCall}");
        // The server accepts this 104 with 200. With no invitation pending, ann must not raise
        // endCall, which end.results confirms once the invite has arrived.
        assertEquals(200, bob.send("ann", 104));
        bob.send("ann", 101);
        assertEquals("{\"sendId\":\"bob\",\"sendName\":\"BOB\"}", invite.next().getString("success"));
        assertEquals(0, end.results.size());
        bob.send("ann", 104);
        end.next();
        bob.send("ann", 103);
        assertEquals("{\"sendName\":\"BOB\"}", deny.next().getString("success"));
        // After removeEventListener the next 103 no longer reaches deny, while invite still gets
        // the following 101.
        kit.call(p2p, "removeEventListener", "{name:denyCall}");
        bob.send("ann", 103);
        bob.send("ann", 101);
        invite.next();
        // removeAllEventListeners also detaches invite, so the next 101 is not counted and only
        // the new endCall listener fires. That leaves deny with 1 result and invite with 2.
        kit.call(p2p, "removeAllEventListeners", "{}");
        Call end2 = kit.call(p2p, "addEventListener", "{name:endCall}");
        bob.send("ann", 101);
        bob.send("ann", 104);
        end2.next();
        assertEquals(1, deny.results.size());
        assertEquals(2, invite.results.size());

        // After logout, bob's user list must drop back to one user.
        kit.call(p2p, "logout", "{}");
        RoomKit.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return bob.users().getInt("total") == 1;
            }
        });
        kit.stop();
    }
}

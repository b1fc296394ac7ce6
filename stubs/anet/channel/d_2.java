// Stand-in for the closed networking SDK's set-up entry: it only keeps the channel directory it is given.
package anet.channel;

public class d_2 {
    public static volatile String channelDir;

    public static void a(String dir) {
        channelDir = dir;
    }
}

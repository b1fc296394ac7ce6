// Stand-in for the closed MTOP gateway SDK: the listener of a finished request.
package mtopsdk.mtop.common;

public interface MtopCallback {
    interface MtopFinishListener {
        void onFinished(MtopFinishEvent event, Object context);
    }
}

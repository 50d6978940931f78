package video.lanvarel.nativebridge;

public final class R {
  private R() {}
}

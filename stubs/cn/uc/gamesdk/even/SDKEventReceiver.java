// Stand-in for the game-platform SDK's host-side event receiver (cn.uc.gamesdk).
package cn.uc.gamesdk.even;

public abstract class SDKEventReceiver extends BaseReceiver {
}

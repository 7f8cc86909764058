// Stand-in for the game-platform SDK's exception (cn.uc.gamesdk): no activity was given.
package cn.uc.gamesdk.exception;

public class AliLackActivityException extends RuntimeException {
    public AliLackActivityException(String message) {
        super(message);
    }
}

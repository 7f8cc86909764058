// Stand-in for the game-platform SDK's exception (cn.uc.gamesdk): the framework is not initialised.
package cn.uc.gamesdk.exception;

public class AliNotInitException extends RuntimeException {
    public AliNotInitException(String message) {
        super(message);
    }
}

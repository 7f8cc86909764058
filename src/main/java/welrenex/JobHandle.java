package welrenex;

/**
 * What a JobSubmitter gives back for a submitted job.
 */
public interface JobHandle {
}

/*
 * Submits one Event-typed job and returns a JobHandle for it.
 */
package welrenex;

public interface JobSubmitter <JobType extends Event>
{
	JobHandle submit(JobType t);
}

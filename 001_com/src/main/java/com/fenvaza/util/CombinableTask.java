/*
 * Defines Boolean-returning tasks that may absorb later tasks; Impl never absorbs. CombinableTasks
 * offers each new task to those it holds and appends it if none accepts. It then runs them in
 * order, stopping at the first failure: null or false without a callback, or a false callback
 * verdict.
 */
package com.fenvaza.util;

import java.util.ArrayList;

public interface CombinableTask extends Executable_WithReturn<Boolean>
{
	public boolean combine(CombinableTask t) throws Exception;
	
	public abstract static class Impl<T> implements CombinableTask
	{
		public boolean combine(CombinableTask t) throws Exception
		{
			return false;
		}
	}
	
	public static class CombinableTasks
	{
		private ArrayList<CombinableTask> combinedTasks = new ArrayList<CombinableTask>();
		
		public boolean combine(CombinableTask t) throws Exception
		{
			for (CombinableTask tt: combinedTasks)
				if (tt.combine(t))
					return true;
			
			combinedTasks.add(t);
			
			return true;
		}
		
		public boolean run(ObjectCallBack<Boolean, Boolean> cb) throws Exception
		{
			for (CombinableTask t: combinedTasks)
			{
				Boolean ret = t.run();
				if (cb == null)
				{
					if (ret == null || !ret)
						return false;
				}
				else
					if (!cb.get(ret))
						return false;
			}
			return true;
		}
	}
}

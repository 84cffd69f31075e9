/*
 * Keeps the Quartz jobs on this machine in line with the job list stored in ZooKeeper as
 * jobconfig.json under /quartz. Each load parses the JSON list and keeps the jobs whose ip list
 * names this machine. compareAndDoCmd then diffs them against the static localJobDetailList,
 * drives SchedulerCtrl to add, remove or change jobs, records job state through JobStateService,
 * and returns the map that replaces localJobDetailList. A job that is not multimachine runs only
 * where /quartz/leaders/<id>/leader names this machine, so watchLeader attaches one handler per
 * job that adds or drops the job when a leader value is delivered.
 */
package com.zendenor.cqm.agent;

import com.alibaba.fastjson.JSON;
import com.zendenor.cqm.agent.listener.IPListener;
import com.zendenor.cqm.common.model.JobDetail;
import com.zendenor.cqm.common.model.JobState;
import com.zendenor.cqm.common.zk.ILoadFromZK;
import com.zendenor.cqm.common.zk.ZKClientUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("ZPQuartzService")
public class ZPQuartzService implements IZPQuartzService, ILoadFromZK
{
	private static final Logger logger = Logger.getLogger(ZPQuartzService.class);

	/**
	 * Not required by Spring, so it stays null unless a SchedulerCtrl bean exists or the setter is
	 * called.
	 */
	@Autowired(required = false)
	private SchedulerCtrl schedulerCtrl;

	/**
	 * Maps job id to JobDetail for the jobs this machine has scheduled, in insertion order; it is
	 * shared by reload and the leader handlers and replaced whole on each reload.
	 */
	public static ListOrderedMap localJobDetailList = new ListOrderedMap();

	public static final String quartzConfig = "jobconfig.json";

	public static final String quartzPath = "/quartz";

	@Override
	public void loadQuartzConfigFromZk()
	{
		try
		{
			// This service is passed as the ILoadFromZK handler for the config node, and the data
			// read now is applied through the same reload.
			byte[] data = ZKClientUtil.getData(quartzPath, quartzConfig, this);

			// A missing or empty config leaves the current local jobs untouched.
			if (data == null || data.length == 0)
			{
				return;
			}


			reload(data);
		}
		catch (KeeperException e)
		{
			logger.error("", e);
		}
		catch (InterruptedException e)
		{
			logger.error("", e);
		}
		catch (Exception e)
		{
			logger.error("", e);
		}

	}

	private ListOrderedMap filterLocalList(List<JobDetail> list)
	{
		ListOrderedMap zkLocalList = new ListOrderedMap();
		for (JobDetail jobDetail : list)
		{
			String ips = jobDetail.getIps();
			String[] ipArr = ips.split(",");
			for (String ip : ipArr)
			{
				if ("127.0.0.1".equals(ip) || "localhost".equalsIgnoreCase(ip) || containsIp(IPListener.ipAddr, ip))
				{
					zkLocalList.put(jobDetail.getId(), jobDetail);
				}
			}
		}
		return zkLocalList;
	}

	@Override
	public void reload(byte[] data)
	{
		try
		{
			String jobJsonStr = new String(data, "UTF-8");

			List<JobDetail> list = JSON.parseArray(jobJsonStr, JobDetail.class);

			ListOrderedMap zkLocalList = filterLocalList(list);

			// The diff result becomes the new local map, so jobs dropped there are no longer
			// tracked.
			localJobDetailList = compareAndDoCmd(zkLocalList, localJobDetailList);

			System.out.println("zkLocalListzkLocalListzkLocalListzkLocalListzkLocalList====" + zkLocalList);
			// Leader handlers are attached after the diff, for every job listed for this machine,
			// whether or not it got scheduled.
			watchLeader(zkLocalList);
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("", e);
		}

	}

	/**
	 * 监视当前节点上的所有任务的 leader
	 * 
	 * @param zkLocalList
	 * 
	 */
	private void watchLeader(ListOrderedMap zkLocalList)
	{
		if (zkLocalList == null || zkLocalList.size() <= 0)
		{
			return;
		}
		for (int i = 0; i < zkLocalList.size(); i++)
		{
			try
			{
				// Captured per iteration for its handler; the handler rereads the config so it
				// schedules the current version, not this snapshot.
				final JobDetail job = (JobDetail) zkLocalList.getValue(i);
				// If the leader value names this machine and the job is not scheduled here, the
				// job is added, recorded as Ready and other machines' states are cleared; if it
				// names another machine and the job is scheduled here, the job is removed along
				// with its state.
				ZKClientUtil.getData("/quartz/leaders/" + job.getId(), "leader",
						new ILoadFromZK()
						{

							@Override
							public void reload(byte[] data)
							{
								logger.info("getLeaderIp watcher is running...............");
								try
								{
									String leaderIp = new String(data, "UTF-8");
									if (containsIp(IPListener.ipAddr, leaderIp)
											&& localJobDetailList.get(job.getId()) == null)
									{
										try
										{
											byte[] configData = ZKClientUtil.getDataNoWatcher(quartzPath, quartzConfig);

											if (configData == null || configData.length == 0)
											{
												return;
											}
											String jobJsonStr = new String(configData, "UTF-8");
											List<JobDetail> list = JSON.parseArray(jobJsonStr, JobDetail.class);

											for (JobDetail zkjob : list)
											{
												if (zkjob.getId().equals(job.getId()))
												{
													schedulerCtrl.operateScheduler(zkjob, "add");
													localJobDetailList.put(zkjob.getId(), zkjob);
													saveOrUpdateJobState(zkjob, JobState.JobStateEnum.Ready.toString());
													break;
												}
											}
											// Runs even when the job no longer appears in the
											// config.
											removeUnLeaderState(job.getId(), leaderIp);
										}
										catch (Exception e)
										{
											logger.error("", e);
										}
									}
									else if (!containsIp(IPListener.ipAddr, leaderIp)
											&& localJobDetailList.get(job.getId()) != null)
									{
										try
										{
											JobDetail removeJob = (JobDetail) localJobDetailList.get(job.getId());
											schedulerCtrl.operateScheduler(removeJob, "remove");
											localJobDetailList.remove(removeJob.getId());
											JobStateService.removeJobState(removeJob.getId(), IPListener.ipAddr);
										}
										catch (Exception e)
										{
											logger.error("", e);
										}

									}
								}
								catch (UnsupportedEncodingException e)
								{
									logger.error("", e);
								}

							}

						});
			}
			catch (Exception e)
			{
				// A failure for one job is logged and the loop moves on to the rest.
				logger.error("", e);
			}

		}
	}

	/**
	 * 
	 * 删除所有主任务已经不再该机器上的 名称跟当前机器一致的任务状态
	 * <p>
	 * 项目：cqm-agent
	 * 
	 * @param jobId
	 * @param leaderIp
	 * @throws Exception
	 * 
	 */
	private void removeUnLeaderState(String jobId, String leaderIp) throws Exception
	{
		List<String> childrenNameList = ZKClientUtil.getChildrenList("/quartz/jobstate/" + jobId, null, true);
		if (CollectionUtils.isNotEmpty(childrenNameList))
		{
			for (String name : childrenNameList)
			{
				if (!name.equals("report"))
				{
					if (!containsIp(name, leaderIp))
					{
						JobStateService.removeJobState(jobId, name);
					}
				}
			}
		}
	}

	/**
	 * 
	 * 比较 zk 跟本地，决定执行的指令
	 * <p>
	 * 项目：cqm-agent
	 * <p>
	 * 描述：返回最新的 本地 与 zk 一致的 任务列表
	 * 
	 * @param zkLocalList
	 *            zk中当前机器应该的任务列表
	 * @param localList
	 *            当前本地任务列表
	 * @return 最新的 本地 与 zk 一致的 任务列表
	 * 
	 */
	public ListOrderedMap compareAndDoCmd(ListOrderedMap zkLocalList, ListOrderedMap localList)
	{
		// Jobs are first sorted into add, delete and change sets, and only then is the scheduler
		// called, in that order.
		ListOrderedMap addList = new ListOrderedMap();
		ListOrderedMap delList = new ListOrderedMap();
		ListOrderedMap changeList = new ListOrderedMap();
		ListOrderedMap realLocalList = new ListOrderedMap();


		// 如果zk里面有，本地没有的话，就新增
		// 如果不是从机任务，直接新增；如果是从机任务，获取下主机，如果主机是本机，做新增操作
		for (int i = 0; i < zkLocalList.size(); i++)
		{
			JobDetail job = (JobDetail) zkLocalList.valueList().get(i);
			if (localList.get(job.getId()) == null)
			{
				// A job that is not multimachine is added only when its leader is this machine;
				// with no leader yet it waits for the leader handler, while a multimachine job is
				// added on every machine it lists.
				if (!job.getMultimachine())
				{
					String leaderIp = getLeaderIp(job.getId());
					if (StringUtils.isNotBlank(leaderIp) && containsIp(IPListener.ipAddr, leaderIp))
					{
						addList.put(job.getId(), job);
					}
				}
				else
				{
					addList.put(job.getId(), job);
				}
			}
		}
		// 如果本地有，zk里面没有的话，就删除
		for (int i = 0; i < localList.size(); i++)
		{
			JobDetail job = (JobDetail) localList.valueList().get(i);
			// A local job missing from this machine's list is deleted.
			if (zkLocalList.get(job.getId()) == null)
			{
				delList.put(job.getId(), job);
			}
		}
		// 如果zk跟本地都有，就更新，或者删除
		for (int i = 0; i < zkLocalList.size(); i++)
		{
			JobDetail zkJob = (JobDetail) zkLocalList.valueList().get(i);
			JobDetail localJob = (JobDetail) localList.get(zkJob.getId());
			if (localJob != null)
			{

				// A leader elsewhere moves the job off this machine; a blank leader leaves it as
				// it is.
				if (!zkJob.getMultimachine())
				{
					String leaderIp = getLeaderIp(zkJob.getId());
					if (StringUtils.isNotBlank(leaderIp) && !containsIp(IPListener.ipAddr, leaderIp))
					{
						// 从机任务 --- 主机不在本机
						delList.put(zkJob.getId(), localJob);
					}
					else if (StringUtils.isNotBlank(leaderIp) && containsIp(IPListener.ipAddr, leaderIp)
							&& !zkJob.equals(localJob))
					{
						// 主机任务
						changeList.put(zkJob.getId(), zkJob);
					}
				}
				else
				{
					// 任务有改变
					if (!zkJob.equals(localJob))
					{
						changeList.put(zkJob.getId(), zkJob);
					}
				}

			}
		}
		// Each add writes a Ready state with the next time the scheduler filled in; a failure is
		// logged and the loop goes on.
		for (int i = 0; i < addList.size(); i++)
		{
			JobDetail job = (JobDetail) addList.valueList().get(i);
			try
			{
				schedulerCtrl.operateScheduler(job, "add");
				saveOrUpdateJobState(job, JobState.JobStateEnum.Ready.toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				logger.error("", e);
			}
		}
		for (int i = 0; i < delList.size(); i++)
		{
			JobDetail job = (JobDetail) delList.valueList().get(i);
			try
			{
				schedulerCtrl.operateScheduler(job, "remove");
				// State is cleared only for this machine's ip.
				JobStateService.removeJobState(job.getId(), IPListener.ipAddr);
			}
			catch (Exception e)
			{
				logger.error("", e);
			}
		}
		for (int i = 0; i < changeList.size(); i++)
		{
			JobDetail job = (JobDetail) changeList.valueList().get(i);
			try
			{
				// A changed job is applied with its own command, so pause pauses, resume resumes
				// and an unrecognised command updates; its state becomes Pause only for pause,
				// otherwise Ready.
				schedulerCtrl.operateScheduler(job, job.getCommand());
				String state = "pause".equals(job.getCommand()) ? JobState.JobStateEnum.Pause.toString()
						: JobState.JobStateEnum.Ready.toString();
				saveOrUpdateJobState(job, state);
			}
			catch (Exception e)
			{
				logger.error("", e);
			}
		}
		// 未改变的本地任务保留在列表中
		realLocalList.putAll(localList);
		// Result is local minus deletes, plus adds, with changed jobs overwriting their entries in
		// place; for local {A, B} and zk {B2, C}, where B2 is a changed B and both are
		// multimachine, this gives {B2, C}. A job whose scheduler call failed is still placed in
		// the result.
		realLocalList.keySet().removeAll(delList.keySet());
		realLocalList.putAll(addList);
		realLocalList.putAll(changeList);

		return realLocalList;
	}

	/**
	 * 
	 * 逗号分隔的 ip 列表中是否有该 ip（整个 ip 相等，而非其中一段）
	 * 
	 * @param ipList
	 * @param ip
	 * @return
	 * 
	 */
	private static boolean containsIp(String ipList, String ip)
	{
		return ("," + ipList + ",").indexOf("," + ip + ",") >= 0;
	}

	/**
	 * 
	 * 保存任务的状态信息
	 * <p>
	 * 项目：cqm-agent
	 * 
	 * @param localJob
	 * @param state
	 * @throws Exception
	 * 
	 */
	private void saveOrUpdateJobState(JobDetail localJob, String state) throws Exception
	{
		// Called after operateScheduler, so the state carries the next time the scheduler wrote
		// into the job; the ip recorded is this machine's.
		logger.info("saveOrUpdateJobState is running....".concat(JSON.toJSONString(localJob)));
		JobState jobState = new JobState();
		jobState.setIp(IPListener.ipAddr);
		jobState.setJobId(localJob.getId());
		jobState.setNextTime(localJob.getNextTime());
		jobState.setState(state);
		JobStateService.saveOrUpdateJobState(jobState);
	}

	/**
	 * 
	 * 获取主任务启在哪台机器上
	 * <p>
	 * 项目：cqm-agent
	 * 
	 * @param jobId
	 * @return
	 * 
	 */
	private String getLeaderIp(String jobId)
	{
		String path = "/quartz/leaders/" + jobId;
		String fileName = "leader";
		try
		{
			// Read without a watcher; ZooKeeper or encoding failures give null, which callers
			// treat like having no leader.
			byte[] data = ZKClientUtil.getDataNoWatcher(path, fileName);
			return new String(data, "UTF-8");
		}
		catch (KeeperException e)
		{
			logger.error("", e);
		}
		catch (InterruptedException e)
		{
			logger.error("", e);
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("", e);
		}
		return null;
	}

	/**
	 * @return the schedulerCtrl
	 */
	public SchedulerCtrl getSchedulerCtrl()
	{
		return schedulerCtrl;
	}

	/**
	 * @param schedulerCtrl
	 *            the schedulerCtrl to set
	 */
	public void setSchedulerCtrl(SchedulerCtrl schedulerCtrl)
	{
		this.schedulerCtrl = schedulerCtrl;
	}

}

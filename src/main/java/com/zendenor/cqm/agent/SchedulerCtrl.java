/*
 * Applies job commands to a Quartz scheduler held by the Spring web context that SartQuartzServlet
 * exposes. operateScheduler dispatches a command to add, update, pause, resume or remove. The
 * building paths turn a JobDetail model into a MethodInvokingJobDetailFactoryBean that calls a
 * method on a container bean or on a fresh instance, with arguments decoded from JSON, and pair it
 * with a cron trigger named after the job id. The scheduler comes from a static, lazily created
 * SchedulerFactoryBean shared by all calls, and each building path writes the next fire time back
 * into the passed job.
 */
package com.zendenor.cqm.agent;

import com.alibaba.fastjson.JSON;
import com.zendenor.cqm.agent.servlet.SartQuartzServlet;
import com.zendenor.cqm.common.model.Argument;
import com.zendenor.cqm.common.model.JobDetail;
import com.zendenor.cqm.common.util.DateUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.scheduling.quartz.CronTriggerBean;
import org.springframework.scheduling.quartz.MethodInvokingJobDetailFactoryBean;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.stereotype.Service;
import org.springframework.web.context.support.XmlWebApplicationContext;

@Service
public class SchedulerCtrl
{
	private static final Logger logger = Logger.getLogger(SchedulerCtrl.class);

	/**
	 * Cached once found or created; every operation reaches the scheduler through
	 * getSchedulerFactoryBeanFromSpringFactory, which fills it.
	 */
	private static SchedulerFactoryBean factory;

	/**
	 * 
	 * <p>
	 * 项目：cqm-agent
	 * <p>
	 * 描述：从容器里获取 SchedulerFactoryBean 实例
	 * 
	 * @return
	 * @throws BeansException
	 * 
	 */
	public static SchedulerFactoryBean getSchedulerFactoryBeanFromSpringFactory()
	{
		if (factory == null)
		{
			// A lookup failure, such as no SchedulerFactoryBean in the context, is swallowed so
			// the method can fall through to creating one.
			try
			{
				factory = SartQuartzServlet.webApplicationContext.getBean(SchedulerFactoryBean.class);
			}
			catch (Exception e)
			{

			}

		}
		if (factory == null)
		{
			// The definition must be registered before getBean, or the second lookup would have
			// nothing to find; a bean created this late is then initialised and started by hand.
			createSchedulerFactoryBean();
			factory = SartQuartzServlet.webApplicationContext.getBean(SchedulerFactoryBean.class);
			try
			{
				// Setup or start failures are only printed, so the factory returned may not be
				// running.
				factory.afterPropertiesSet();
				factory.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return factory;
	}

	/**
	 * 
	 * <p>
	 * 项目：cqm-agent
	 * <p>
	 * 描述：创建一个 SchedulerFactoryBean
	 * 
	 * 
	 */
	private static void createSchedulerFactoryBean()
	{
		// Registers a default SchedulerFactoryBean under the name quartzScheduler; the casts
		// require the web context to be an XmlWebApplicationContext backed by a
		// DefaultListableBeanFactory.
		BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder
				.genericBeanDefinition(SchedulerFactoryBean.class);

		((DefaultListableBeanFactory) ((XmlWebApplicationContext) SartQuartzServlet.webApplicationContext)
				.getBeanFactory()).registerBeanDefinition("quartzScheduler",
				beanDefinitionBuilder.getRawBeanDefinition());
	}

	/**
	 * 
	 * <p>
	 * 项目：cqm-agent
	 * <p>
	 * 描述：对 quartz 的job进行操作
	 * 
	 * @param job
	 *            job
	 * @param cmd
	 *            操作
	 * @return JobDetail
	 * @throws Exception
	 * 
	 */
	public JobDetail operateScheduler(JobDetail job, String cmd) throws Exception
	{
		// Any command other than the four named ones, including null, goes to update; the same job
		// object is returned, with its next time filled in where the chosen path sets it.
		logger.info("cmd is " + cmd + ",job:" + job);
		if ("pause".equals(cmd))
		{
			pause(job);
		}
		else if ("remove".equals(cmd))
		{
			remove(job);
		}
		else if ("resume".equals(cmd))
		{
			resume(job);
		}
		else if ("add".equals(cmd))
		{
			add(job);
		}
		else
		{
			update(job);
		}
		return job;
	}

	/**
	 * 
	 * <p>
	 * 项目：cqm-agent
	 * <p>
	 * 描述：更新job
	 * 
	 * @param job
	 * @throws Exception
	 * 
	 */
	@SuppressWarnings("deprecation")
	private void update(JobDetail job) throws Exception
	{
		// Rebuilds the job from the model and replaces the stored one, then gives each existing
		// trigger of the job, in every group, the new cron expression; a job with no triggers gets
		// no next time.
		Scheduler scheduler = getSchedulerFactoryBeanFromSpringFactory().getScheduler();
		MethodInvokingJobDetailFactoryBean jobDetail = new MethodInvokingJobDetailFactoryBean();
		// A container bean of the target class is preferred; otherwise the class is instantiated
		// through its no-argument constructor.
		Object targetObject = getTargetBean(Class.forName(job.getTargetObject()));
		if (targetObject == null)
		{
			targetObject = Class.forName(job.getTargetObject()).newInstance();
		}
		jobDetail.setTargetObject(targetObject);
		jobDetail.setTargetMethod(job.getTargetMethod());
		// A null concurrent flag counts as false.
		jobDetail.setConcurrent(job.getConcurrent() == null ? false : job.getConcurrent());
		jobDetail.setArguments(this.parseArguments(job.getArguments()));
		// The job id becomes the Quartz job name, which pause, remove and the trigger lookups rely
		// on.
		jobDetail.setName(job.getId());
		jobDetail.afterPropertiesSet();
		scheduler.addJob(jobDetail.getObject(), true);
		for (String jobGroupName : scheduler.getJobGroupNames())
		{
			for (Trigger trigger : scheduler.getTriggersOfJob(job.getId(), jobGroupName))
			{
				// Every trigger of the job is cast to a cron trigger; with several triggers, the
				// next time written is that of the last one handled.
				CronTrigger ct = (CronTrigger) trigger;
				ct.setCronExpression(job.getCronExpression());
				scheduler.rescheduleJob(trigger.getName(), trigger.getGroup(), trigger);
				job.setNextTime(DateUtil.format(ct.getNextFireTime(), "yyyy-MM-dd HH:mm:ss"));
			}
		}
	}

	/**
	 * 
	 * <p>
	 * 项目：cqm-agent
	 * <p>
	 * 描述：暂停job
	 * 
	 * @param job
	 * @throws SchedulerException
	 * 
	 */
	private void pause(JobDetail job) throws SchedulerException
	{
		// Unschedules every trigger of the job across all groups so it stops firing; resume later
		// builds a fresh trigger.
		Scheduler scheduler = getSchedulerFactoryBeanFromSpringFactory().getScheduler();
		for (String jobGroupName : scheduler.getJobGroupNames())
		{
			for (Trigger trigger : scheduler.getTriggersOfJob(job.getId(), jobGroupName))
			{
				scheduler.unscheduleJob(trigger.getName(), trigger.getGroup());
			}
		}
	}

	/**
	 * 
	 * <p>
	 * 项目：cqm-agent
	 * <p>
	 * 描述：删除job
	 * 
	 * @param job
	 * @throws SchedulerException
	 * 
	 */
	private void remove(JobDetail job) throws SchedulerException
	{
		Scheduler scheduler = getSchedulerFactoryBeanFromSpringFactory().getScheduler();
		for (String jobGroupName : scheduler.getJobGroupNames())
		{
			// deleteJob is tried in each group because the job's group is not tracked here; groups
			// without the job simply return false.
			scheduler.deleteJob(job.getId(), jobGroupName);
		}
	}

	/**
	 * 
	 * <p>
	 * 项目：cqm-agent
	 * <p>
	 * 描述：暂停后的恢复
	 * 
	 * @param jobDetail
	 * @throws Exception
	 * 
	 */
	@SuppressWarnings("deprecation")
	private void resume(JobDetail jobDetail) throws Exception
	{
		Scheduler scheduler = getSchedulerFactoryBeanFromSpringFactory().getScheduler();
		// A null job is a no-op.
		if (jobDetail != null)
		{
			MethodInvokingJobDetailFactoryBean jobDetailBean = new MethodInvokingJobDetailFactoryBean();
			Object targetObject = getTargetBean(Class.forName(jobDetail.getTargetObject()));
			if (targetObject == null)
			{
				targetObject = Class.forName(jobDetail.getTargetObject()).newInstance();
			}
			jobDetailBean.setTargetObject(targetObject);
			jobDetailBean.setTargetMethod(jobDetail.getTargetMethod());
			jobDetailBean.setConcurrent(jobDetail.getConcurrent() == null ? false : jobDetail.getConcurrent());
			jobDetailBean.setArguments(this.parseArguments(jobDetail.getArguments()));
			jobDetailBean.setName(jobDetail.getId());
			jobDetailBean.afterPropertiesSet();
			// The trigger is named after the job id plus Trigger, so job 42 gets trigger
			// 42Trigger.
			CronTriggerBean trigger = new CronTriggerBean();
			trigger.setJobDetail(jobDetailBean.getObject());
			trigger.setCronExpression(jobDetail.getCronExpression());
			trigger.setName(jobDetail.getId() + "Trigger");
			try
			{
				// A bad cron expression or other setup error is only printed, and the trigger is
				// still used below.
				trigger.afterPropertiesSet();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// The job is stored first, replacing any old copy, so that the trigger pointing at it
			// can be scheduled; the reschedule then reapplies the same trigger.
			scheduler.addJob(jobDetailBean.getObject(), true);
			scheduler.scheduleJob(trigger);
			scheduler.rescheduleJob(trigger.getName(), trigger.getGroup(), trigger);
			jobDetail.setNextTime(DateUtil.format(trigger.getNextFireTime(), "yyyy-MM-dd HH:mm:ss"));
		}
	}

	/**
	 * 
	 * <p>
	 * 项目：cqm-agent
	 * <p>
	 * 描述：增加job
	 * 
	 * @param job
	 * @throws BeansException
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws NoSuchMethodException
	 * @throws ParseException
	 * @throws SchedulerException
	 * 
	 * 
	 */
	@SuppressWarnings("deprecation")
	private void add(JobDetail job) throws BeansException, ClassNotFoundException, InstantiationException,
			IllegalAccessException, NoSuchMethodException, ParseException, SchedulerException
	{
		// A job whose command is pause is only marked paused with an empty next time, and nothing
		// is scheduled.
		if ("pause".equals(job.getCommand()))
		{
			job.setNextTime("");
			job.setState("pause");
			return;
		}
		Scheduler scheduler = getSchedulerFactoryBeanFromSpringFactory().getScheduler();
		MethodInvokingJobDetailFactoryBean jobDetail = new MethodInvokingJobDetailFactoryBean();
		Object targetObject = getTargetBean(Class.forName(job.getTargetObject()));
		if (targetObject == null)
		{
			targetObject = Class.forName(job.getTargetObject()).newInstance();
		}
		jobDetail.setTargetObject(targetObject);
		jobDetail.setTargetMethod(job.getTargetMethod());
		jobDetail.setConcurrent(job.getConcurrent() == null ? false : job.getConcurrent());
		jobDetail.setArguments(this.parseArguments(job.getArguments()));
		jobDetail.setName(job.getId());
		jobDetail.afterPropertiesSet();
		CronTriggerBean trigger = new CronTriggerBean();
		trigger.setJobDetail(jobDetail.getObject());
		trigger.setCronExpression(job.getCronExpression());
		trigger.setName(job.getId() + "Trigger");
		try
		{
			trigger.afterPropertiesSet();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Stores job and trigger together; Quartz rejects a job or trigger name already in use, so
		// add expects the job to be absent.
		scheduler.scheduleJob(jobDetail.getObject(), trigger);
		job.setNextTime(DateUtil.format(trigger.getNextFireTime(), "yyyy-MM-dd HH:mm:ss"));
	}

	/**
	 * 
	 * <p>
	 * 项目：cqm-agent
	 * <p>
	 * 描述：容器里该类的 bean；没有时为 null（getBean 会抛异常），由调用方直接实例化
	 * 
	 * @param targetClass
	 * @return
	 * 
	 */
	private Object getTargetBean(Class targetClass)
	{
		// Bean names are checked first so a missing bean yields null instead of the exception
		// getBean would throw; the caller then instantiates the class itself.
		return SartQuartzServlet.webApplicationContext.getBeanNamesForType(targetClass).length == 0 ? null
				: SartQuartzServlet.webApplicationContext.getBean(targetClass);
	}

	/**
	 * 
	 * <p>
	 * 项目：cqm-agent
	 * <p>
	 * 描述：转换为job里面需要的 Object[]
	 * 
	 * @param arguments
	 *            参数
	 * @return
	 * @throws ClassNotFoundException
	 * 
	 */
	private Object[] parseArguments(List<Argument> arguments) throws InstantiationException, IllegalAccessException,
			ClassNotFoundException
	{
		// A null list yields null, so the target method is invoked without arguments.
		if (arguments == null)
		{
			return null;
		}
		List list = new ArrayList();
		for (Argument argument : arguments)
		{
			Object obj = null;
			// Type bean, in any case, means the value is a class name and the container bean of
			// that class is passed.
			if (argument.getArgumentType().equalsIgnoreCase("bean"))
			{
				obj = SartQuartzServlet.webApplicationContext.getBean(Class.forName(argument.getArgumentValue()));
			}
			else
			{
				if (argument.getArgumentType().endsWith("[]"))
				{
					// A type ending in [] reads the value as a JSON array and passes it as one
					// Object[]; value [1,2] gives one argument holding two parsed numbers,
					// whatever element type the name states.
					obj = JSON.parseArray(argument.getArgumentValue()).toArray();
				}
				else
				{
					// Otherwise the type is a class name and the value is JSON for it; type
					// java.lang.Integer with value 5 gives Integer 5.
					obj = JSON.parseObject(argument.getArgumentValue(), Class.forName(argument.getArgumentType()));
				}
			}
			list.add(obj);
		}
		// Arguments keep list order, which must match the target method's parameter order.
		return list.toArray();
	}

	public static void main(String[] args) throws ClassNotFoundException
	{
		// Prints whether spring-beans-quartz.xml is found on the classpath; scheduling does not
		// use it.
		System.out.println(new ClassPathResource("spring-beans-quartz.xml").exists());
	}
}

/*
 * Boots the scheduling agent when the servlet initialises. It takes the Spring web context, keeps
 * it in a static field and looks up the "ZPQuartzService" bean. It then has that bean load job
 * configuration from ZooKeeper and adds JobStateListener as a global job listener. Any Throwable
 * is wrapped in a ServletException.
 */
package com.zendenor.cqm.agent.servlet;

import com.zendenor.cqm.agent.IZPQuartzService;
import com.zendenor.cqm.agent.SchedulerCtrl;
import com.zendenor.cqm.agent.listener.JobStateListener;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 加载ZP-Quartz！
 */
public class SartQuartzServlet extends HttpServlet {

	/**
	 * Static so other classes can reach the Spring context once init has run.
	 */
	public static WebApplicationContext webApplicationContext = null;

	private static final long serialVersionUID = 2265743137616049003L;

	@Override
	public void init() throws ServletException {
		try {
			webApplicationContext = WebApplicationContextUtils.getWebApplicationContext(this.getServletContext());
			IZPQuartzService quartzService = (IZPQuartzService) webApplicationContext.getBean("ZPQuartzService");
			if (null != quartzService) {
				// 加载工作任务
				quartzService.loadQuartzConfigFromZk();
				// The listener is added after the configuration load, and only when the service
				// bean was found.
				SchedulerCtrl.getSchedulerFactoryBeanFromSpringFactory()
						.getScheduler().addGlobalJobListener(new JobStateListener());
			}
		} catch (Throwable e) {
			// Throwing from init means the container does not put the servlet into service.
			throw new ServletException(e);
		}
	}
}

/*
 * Collects the host's non-loopback IPv4 addresses when the servlet context starts and joins them
 * with commas into the static string ipAddr. ReportStateJob and JobStateListener read that string
 * to tag what they write.
 */
package com.zendenor.cqm.agent.listener;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * 获取本机IP
 */
public class IPListener implements ServletContextListener {

	public static String ipAddr = "";
	
	@Override
	public void contextDestroyed(ServletContextEvent arg0) {}

	/**
	 * tomcat容器启动代理，获取本机IP
	 */
    @Override
    public void contextInitialized(ServletContextEvent arg0) {
        Enumeration<NetworkInterface> e = null;
		try {
			e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements()) {
				NetworkInterface nf = e.nextElement();
				Enumeration<InetAddress> ips = nf.getInetAddresses();
				while (ips.hasMoreElements()) {
					InetAddress ip = ips.nextElement();
					// Textual IPv6 addresses contain ':', so this test keeps IPv4 only.
					if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1) {
						ipAddr += ip.getHostAddress() + ",";
					}
				}
			}
			if (ipAddr.length() > 0) {
				ipAddr = ipAddr.substring(0, ipAddr.length() - 1);
			}
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
    }
}

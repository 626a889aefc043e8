package calnovan.service;

import calnovan.utils.DateUtil;
import calnovan.utils.Logger;

import java.util.ArrayList;

/**
 * Service의 Log정보를 기록하고 있으며 서버 접속-해제 사이의
 * 경과시간과 write를 통한 packet 전송시의 수행시간 및 전체 byte가 기록<br>
 * <br>
 * <br>
 * LogSession
 */
public class LogSession {
	protected long elapsedTime;
	/**
	 * Set to null by destroy; append, setWorkTime and log then do nothing, but reset has no null
	 * check and must not be called after destroy.
	 */
	protected ArrayList logDatas;
	/**
	 * One scratch builder is reused for every line; each line is stored through toString before
	 * the builder is cleared again.
	 */
	private StringBuilder logBuffer = null;
	
	/**
	 * LogSession 객체 생성
	 */
	public LogSession(){
		logDatas = new ArrayList(10);
		logBuffer= new StringBuilder(100);
	}
	
	/**
	 * 시작시간 및 접속정보 기록
	 * @param remote 접속 원격지 문자열
	 */
	public void reset(String remote){
		// Holds the start timestamp, not a duration, until getElapsedTime subtracts it.
		elapsedTime = System.currentTimeMillis();
		logBuffer.setLength(0);
		logBuffer.append("CONNECT= ").append(DateUtil.formatDate(DateUtil.getStrSec()));
		logBuffer.append(" , REMOTE= ").append(remote);
		logDatas.add(logBuffer.toString());
	}
	
	/**
	 * 메세지 세션 내용 로그 추가 
	 * @param logItem 로그항목
	 */
	public void append(String logItem){
		if(logDatas != null) logDatas.add(logItem);
	}
	
	/**
	 * database query시간과 write 시간 로그 추가
	 * @param queryTime database query 수행시간
	 * @param writeTime write 작업 수행시간
	 * @param writeBytes write 되어진 byte 수
	 */	
	public void setWorkTime(long queryTime, long writeTime, long writeBytes){
		if(logDatas != null){
			logBuffer.setLength(0);
			logBuffer.append("QUERY_TIME= ").append(queryTime).append(" , ");
			logBuffer.append("WRITE_TIME= ").append(writeTime).append(" , ");
			logBuffer.append("WRITE_BYTES= ").append(writeBytes);
			logDatas.add(logBuffer.toString());
		}
	}
	
	/**
	 * reset 후 현재시간까지의 수행된 시간 반환
	 * @return 경과시간(ms)
	 */
	public long getElapsedTime(){
		// Without a prior reset, elapsedTime is 0 and this returns the current epoch milliseconds.
		return System.currentTimeMillis() - elapsedTime;
	}
	
	/**
	 * 수행시간을 포함한 로그 내용 출력
	 * @param logger 사용되는 로거
	 */
	public void log(Logger logger){
		if(logDatas != null && logger != null){
			logBuffer.setLength(0);
			logBuffer.append("DISCONNECT= ");
			logBuffer.append(DateUtil.formatDate(DateUtil.getStrSec()));
			logBuffer.append(" , ELAPSED= ").append(getElapsedTime());
			logDatas.add(logBuffer.toString());
			// The list is cleared below even when INFO is disabled, so the collected lines are
			// then dropped.
			if(logDatas.size() > 0 && Logger.canLog(logger, Logger.INFO)){
				for(int i = 0; i < logDatas.size(); i++){
					logger.info((String)logDatas.get(i));
				}
			}
			logDatas.clear();
		}
	}
	
	/**
	 * LogSession객체를 제거
	 */
	public void destroy(){
		if(logDatas != null){
			logDatas.clear();
			logDatas = null;
		}
		logBuffer = null;
	}
}

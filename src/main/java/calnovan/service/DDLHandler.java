package calnovan.service;

/**
 * Create/Drop Table을 수행을 위한 인터페이스<br>
 * <br>
 * <br>
 * DDLHandler 
 */
public interface DDLHandler {
	/**
	 * Create Table 수행
	 * @param tableName table명
	 * @param ownerName user명
	 * @param columnDefs column 정의 목록
	 * @param metaCode meta 코드
	 */
	public void createTable(String tableName, String ownerName, ColumnDef[] columnDefs, String metaCode);
	/**
	 * Drop Table 수행
	 * @param tableName table명
	 * @param ownerName user명
	 */
	public void dropTable(String tableName, String ownerName);
	/**
	 * Table을 위한 Spatial Index 생성
	 * @param ownerName user명
	 * @param tableName table명
	 * @param columnName geometry column명
	 */
	public void createSpatialIndex(String ownerName, String tableName, String columnName);
	/**
	 * Table의 Spatial Index 삭제
	 * @param ownerName user명
	 * @param tableName table명
	 */
	public void dropSpatialIndex(String ownerName, String tableName);
	/**
	 * User가 존재하는 table명인지 check
	 * @param ownerName user명
	 * @param tableName table명
	 * @return 존재 여부
	 */
	public boolean isExist(String ownerName, String tableName);
}

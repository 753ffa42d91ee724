/*
 * Runs each main DBOperate operation once against a scratch table and prints each result: three
 * parameterized inserts that report their new ids, a two-statement batch, a count, plain and
 * cached reads, an update and a delete. It then shuts down the shared memcached client.
 */
import com.ht.cache.MClient;
import com.ht.db.DBOperate;

import java.util.Arrays;
import java.util.List;

/**
 * 示例：用db.properties和dbcache.properties中的设置调用DBOperate的各项操作
 */
public class Example
{
	public static void main( String[] args ) throws Throwable
	{
		DBOperate db = new DBOperate();
		// Dropping first lets reruns start from an empty table whose ids begin again at 1.
		db.executeDDL( "DROP TABLE IF EXISTS example_fruit" );
		db.executeDDL( "CREATE TABLE example_fruit ( id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20), price INT )" );
		String insert = "INSERT INTO example_fruit ( name, price ) VALUES ( ?, ? )";
		System.out.println( "insert apple, id " + db.insertData( insert, Arrays.<Object>asList( "apple", 3 ) ) );
		System.out.println( "insert pear, id " + db.insertData( insert, Arrays.<Object>asList( "pear", 4 ) ) );
		System.out.println( "insert plum, id " + db.insertData( insert, Arrays.<Object>asList( "plum", 2 ) ) );
		
		db.batchExecute( Arrays.asList( "INSERT INTO example_fruit ( name, price ) VALUES ( 'fig', 5 )",
										"INSERT INTO example_fruit ( name, price ) VALUES ( 'kiwi', 6 )" ) );
		// The three single inserts plus the two batch rows give 5.
		System.out.println( "rows after the batch: " + db.getRecordCountSQL( "SELECT COUNT(*) FROM example_fruit" ) );
		
		String query = "SELECT name, price FROM example_fruit WHERE price > ? ORDER BY id";
		List<Object> values = Arrays.<Object>asList( 3 );
		// The prices 3, 4, 2, 5 and 6 leave pear, fig and kiwi above 3.
		System.out.println( "price > 3: " + db.retrieveSQL( query, values ) );
		System.out.println( "cached read: " + db.retrieveSQL( query, values, true ) );
		System.out.println( "cached read again, from memcached: " + db.retrieveSQL( query, values, true ) );
		
		// Only plum at 2 is below 3, and apple at exactly 3 keeps its price, so 1 row changes.
		System.out.println( "updated: " + db.updateData( "UPDATE example_fruit SET price = ? WHERE price < ?", Arrays.<Object>asList( 1, 3 ) ) );
		System.out.println( "deleted: " + db.deleteData( "DELETE FROM example_fruit WHERE name = ?", Arrays.<Object>asList( "fig" ) ) );
		
		MClient.getInstance().shutDown();
	}
}

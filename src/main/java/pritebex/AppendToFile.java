/*
 * Appends a message to a log file named after the consumer queue constant in a fixed folder,
 * creating the file when it is absent. Each call opens, writes and closes its own writer, so calls
 * share no state, and an I/O error is printed rather than rethrown.
 */
package pritebex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class AppendToFile {
public void WritetoFile(String msg) throws Exception
{
  
        
        try {           
        		
            
			  String LOG_FOLDER = "/app01/haven/rabbitprojects/HAVENESBSERVICES/REQUEST/logs/";
			  File file = new File(LOG_FOLDER, PriteBex.QUEUE_NAME+".log");
            
           if (!file.exists()) {
            file.createNewFile();
            }
              // The true flag opens the file in append mode, so earlier messages stay in place.
              FileWriter fileWritter = new FileWriter(file,true);
              BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
              try {
             bufferWritter.write(msg); 
              
                    
              } finally {
             bufferWritter.close();
              }
             System.out.println("MSGWRITEDone");
        } catch (IOException e) {
            e.printStackTrace();
        }
         
    

}
}

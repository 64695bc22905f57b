/*
 * Adapts a Clari5FileWriter built from the Hocon config to EventWriter; write forwards every
 * argument unchanged and returns false when configure produced no writer.
 */
package dalberio.platform.util;

import dalberio.platform.fileq.Clari5FileWriter;

class FileWriter implements EventWriter {
    Clari5FileWriter writer;
    public FileWriter(Hocon cfg){
        writer = Clari5FileWriter.configure(cfg);
    }

    @Override
    public boolean write(String qName, String entityId, String eventId, long ts, String message){
        if(writer != null)
            return writer.write(qName, entityId, eventId, ts, message);

        return false;
    }
}

/*
 * Table panel for ADC channels: it plugs the skin's ADC channel map and an ADCTableModel into the
 * shared DACOrADCPanel logic. The model appends one extra column after the inherited ones, which
 * shows and edits each channel's sampling time. castTableModel expects the table's model to be
 * this ADCTableModel.
 */
package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.ADCChannel;

import java.util.Map;

import javax.swing.table.TableModel;

public class ADCPanel extends DACOrADCPanel<ADCChannel> {

    public ADCPanel(ImpngDeviceSkin skin, ImpngSkinEditor editor) {
        super(skin, editor);
    }

    @Override
    protected Map<String, ADCChannel> getChannels(ImpngDeviceSkin skin) {
        return skin.getADCChannels();
    }

    @Override
    protected DACOrADCTableModel createTableModel(ImpngDeviceSkin skin, ImpngSkinEditor editor) {
        return new ADCTableModel(skin, editor);
    }

    @Override
    protected DACOrADCTableModel castTableModel(TableModel tableModel) {
        return (ADCTableModel) tableModel;
    }

    /**
     * The sampling-time column is always the last index, equal to the inherited column count. With
     * three inherited columns, index 3 is the sampling time and indexes 0 to 2 go to the
     * superclass.
     */
    public class ADCTableModel extends DACOrADCTableModel {

        protected ADCTableModel(ImpngDeviceSkin skin, ImpngSkinEditor editor) {
            super(skin, editor);
        }

        @Override
        public String entityUIKey() {
            return "ADC.Channels";
        }

        @Override
        protected ADCChannel newChannel(boolean empty) {
            return new ADCChannel();
        }

        @Override
        public boolean cellAcceptsIntValue(int value, int rowIndex, int colIndex) {

            // Only positive sampling times are accepted, so 0 or -5 is refused while 1 passes.
            if (colIndex == getColumnCount() - 1) {
                return value > 0;
            }

            return super.cellAcceptsIntValue(value, rowIndex, colIndex);
        }

        @Override
        public int getColumnCount() {
            return super.getColumnCount() + 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (rowIndex < getRowCount() && rowIndex >= 0 && columnIndex == getColumnCount() - 1) {
                ADCChannel channel = getEntities().get(rowIndex);
                return channel.getSamplingTime();
            }

            return super.getValueAt(rowIndex, columnIndex);
        }

        @Override
        public void setValueAt(Object v, int rowIndex, int colIndex) {
            if (rowIndex < getRowCount() && rowIndex >= 0 && colIndex == getColumnCount() - 1) {
                ADCChannel channel = getEntities().get(rowIndex);
                try {
                    // A string that does not parse as an int leaves the channel's sampling time
                    // unchanged.
                    channel.setSamplingTime(Integer.parseInt((String) v));
                } catch (NumberFormatException pe) {

                }
            } else {
                super.setValueAt(v, rowIndex, colIndex);
            }
        }
    }
}
